/*
 * Groups integer resource identifiers into nested holder classes, one per resource kind as the
 * class names give it: styles, strings, menus, a layout, integers, ids, drawables, dimensions and
 * colours. None of it runs logic; callers read a field by its qualified name, such as
 * AppResources.IdRes.id_7f0a00fc. Every field is public, static and not final. So each value is
 * assigned when its holder class initialises, and callers read it at run time instead of having it
 * folded into their own code as a constant.
 */
package com.tellevia.app;

/**
 * Final, with only static members, so it acts as a namespace; the public no-argument constructor
 * can still create instances, but they hold no state.
 */
public final class AppResources {
    public AppResources() {
    }

    /**
     * Each holder is a static nested class, so initialising AppResources does not initialise it; a
     * holder's fields get their values the first time that holder is used.
     */
    public static final class StyleRes {

        /**
         * The fields are not final, so an assignment anywhere in the app changes the value that
         * every later reader of that field sees.
         */
        public static int style_7f11001f = 2131820575;
        public static int style_7f11003b = 2131820603;
        public static int style_7f110075 = 2131820661;
        public static int style_7f110076 = 2131820662;
        public static int style_7f110077 = 2131820663;
        public static int style_7f110078 = 2131820664;
        public static int style_7f110079 = 2131820665;
        public static int style_7f11007c = 2131820668;
        public static int style_7f110082 = 2131820674;
    }

    /**
     * Only two string entries exist here; referring to any other name fails at compile time, not
     * at run time.
     */
    public static final class StringRes {
        public static int string_7f0e0000 = 2131623936;
        public static int string_7f0e0001 = 2131623937;
    }

    /**
     * Two menu entries, each a plain int read at run time like the rest.
     */
    public static final class MenuRes {

        public static int menu_7f1200c2 = 2131886274;
        public static int menu_7f1200c3 = 2131886275;
    }

    /**
     * A single layout entry; it follows the same non-final static pattern.
     */
    public static final class LayoutRes {
        public static int layout_7f0d001c = 2131558428;
    }

    /**
     * The integer names skip some suffixes, so these entries do not form a contiguous run.
     */
    public static final class IntegerRes {

        public static int integer_7f140000 = 2132017152;
        public static int integer_7f140002 = 2132017154;
        public static int integer_7f140003 = 2132017155;
        public static int integer_7f140008 = 2132017160;
    }

    /**
     * The largest holder, with 48 id entries, all plain mutable ints.
     */
    public static final class IdRes {

        public static int id_7f0a00fc = 2131362044;
        public static int id_7f0a00fd = 2131362045;
        public static int id_7f0a00fe = 2131362046;
        public static int id_7f0a00ff = 2131362047;
        public static int id_7f0a0100 = 2131362048;
        public static int id_7f0a0101 = 2131362049;
        public static int id_7f0a0102 = 2131362050;
        public static int id_7f0a0103 = 2131362051;
        public static int id_7f0a0104 = 2131362052;
        public static int id_7f0a0105 = 2131362053;
        public static int id_7f0a0147 = 2131362119;
        public static int id_7f0a0148 = 2131362120;
        public static int id_7f0a0149 = 2131362121;
        public static int id_7f0a014c = 2131362124;
        public static int id_7f0a014d = 2131362125;
        public static int id_7f0a014e = 2131362126;
        public static int id_7f0a014f = 2131362127;
        public static int id_7f0a0150 = 2131362128;
        public static int id_7f0a0151 = 2131362129;
        public static int id_7f0a0152 = 2131362130;
        public static int id_7f0a0153 = 2131362131;
        public static int id_7f0a0154 = 2131362132;
        /**
         * Declaration order is not numeric order: this run starts below the values declared above
         * it, so code must not rely on field order matching value order.
         */
        public static int id_7f0a009e = 2131361950;
        public static int id_7f0a009f = 2131361951;
        public static int id_7f0a00a0 = 2131361952;
        public static int id_7f0a00a1 = 2131361953;
        public static int id_7f0a00a2 = 2131361954;
        public static int id_7f0a00a3 = 2131361955;
        public static int id_7f0a00a4 = 2131361956;
        public static int id_7f0a00a5 = 2131361957;
        public static int id_7f0a00a6 = 2131361958;
        public static int id_7f0a00b6 = 2131361974;
        public static int id_7f0a00b7 = 2131361975;
        public static int id_7f0a00b8 = 2131361976;
        public static int id_7f0a00b9 = 2131361977;
        public static int id_7f0a00ba = 2131361978;
        public static int id_7f0a00bb = 2131361979;
        public static int id_7f0a00bc = 2131361980;
        public static int id_7f0a00bd = 2131361981;
        public static int id_7f0a00be = 2131361982;
        public static int id_7f0a00f4 = 2131362036;
        public static int id_7f0a00f5 = 2131362037;
        public static int id_7f0a00f6 = 2131362038;
        public static int id_7f0a00f7 = 2131362039;
        public static int id_7f0a00f8 = 2131362040;
        public static int id_7f0a00f9 = 2131362041;
        public static int id_7f0a00fa = 2131362042;
        public static int id_7f0a00fb = 2131362043;
    }

    /**
     * Eight drawable entries, reached the same way as the other holders.
     */
    public static final class DrawableRes {
        public static int drawable_7f0800c9 = 2131230921;
        public static int drawable_7f0800cb = 2131230923;
        public static int drawable_7f0800cc = 2131230924;
        public static int drawable_7f0800dd = 2131230941;
        public static int drawable_7f0800de = 2131230942;
        public static int drawable_7f0800df = 2131230943;
        public static int drawable_7f0800e0 = 2131230944;
        public static int drawable_7f0800e1 = 2131230945;
    }

    /**
     * Eleven dimension entries, declared with consecutive values.
     */
    public static final class DimenRes {

        public static int dimen_7f0700a7 = 2131165351;
        public static int dimen_7f0700a8 = 2131165352;
        public static int dimen_7f0700a9 = 2131165353;
        public static int dimen_7f0700aa = 2131165354;
        public static int dimen_7f0700ab = 2131165355;
        public static int dimen_7f0700ac = 2131165356;
        public static int dimen_7f0700ad = 2131165357;
        public static int dimen_7f0700ae = 2131165358;
        public static int dimen_7f0700af = 2131165359;
        public static int dimen_7f0700b0 = 2131165360;
        public static int dimen_7f0700b1 = 2131165361;
    }

    /**
     * Colour entries are declared in ascending value order, with gaps between some neighbours.
     */
    public static final class ColorRes {

        public static int color_7f06004b = 2131099723;
        public static int color_7f06004c = 2131099724;
        public static int color_7f06006b = 2131099755;
        public static int color_7f060074 = 2131099764;
        public static int color_7f060075 = 2131099765;
        public static int color_7f060076 = 2131099766;
        public static int color_7f060077 = 2131099767;
        public static int color_7f060078 = 2131099768;
    }
}
