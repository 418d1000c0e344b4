package com.mikepenz.meteocons_typeface_library;

public final class R {
    public static final class string {
        public static final int app_name = 2131099692;
        public static final int define_AndroidIconics = 2131099720;
        public static final int library_AndroidIconics_author = 2131099910;
        public static final int library_AndroidIconics_authorWebsite = 2131099911;
        public static final int library_AndroidIconics_isOpenSource = 2131099912;
        public static final int library_AndroidIconics_libraryDescription = 2131099913;
        public static final int library_AndroidIconics_libraryName = 2131099914;
        public static final int library_AndroidIconics_libraryVersion = 2131099915;
        public static final int library_AndroidIconics_libraryWebsite = 2131099916;
        public static final int library_AndroidIconics_licenseId = 2131099917;
        public static final int library_AndroidIconics_owner = 2131099918;
        public static final int library_AndroidIconics_repositoryLink = 2131099919;
        public static final int library_AndroidIconics_year = 2131099920;
    }
}
