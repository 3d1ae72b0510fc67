/*
 * Defines the app's custom permission name as a string constant.
 */
package cn.fensadex.woodcloud;

public final class Manifest {
    public static final class permission {
        public static final String woodcloud="getui.permission.GetuiService.cn.fensadex.woodcloud";
    }
}
