package org.cocos2dx.javascript.Advert.gdt;

/**
 * GDT ad slot ids. The app's real ids are not known here: these are placeholders, to be replaced
 * with the ids of the app's ad account.
 */
public class GDTConstants {
    public static final String BannerPosID = "banner-pos-id-placeholder";
    public static final String SplashPosID = "splash-pos-id-placeholder";
}
