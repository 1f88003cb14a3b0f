package ru.rustore.sdk.imaging;

/**
 * Class representing available resources.
 **/
@SuppressWarnings("unused")
public final class R {
    private R() {
    }

    public static final class raw {
        private raw() {
        }

        public static int sdk_imaging_ca_globalsign_intermediate = 2131755013;
        public static int sdk_imaging_ca_globalsign_root = 2131755014;
        public static int sdk_imaging_gts_root_r1 = 2131755015;
        public static int sdk_imaging_gts_root_r4 = 2131755016;
        public static int sdk_imaging_gts_we2 = 2131755017;
        public static int sdk_imaging_gts_wr1 = 2131755018;
        public static int sdk_imaging_gts_wr2 = 2131755019;
        public static int sdk_imaging_gts_wr3 = 2131755020;
        public static int sdk_imaging_gts_wr4 = 2131755021;
        public static int sdk_imaging_harica_dv_tls_rsa = 2131755022;
        public static int sdk_imaging_harica_tls_rsa_root = 2131755023;
        public static int sdk_imaging_le_e5 = 2131755024;
        public static int sdk_imaging_le_e6 = 2131755025;
        public static int sdk_imaging_le_isrg_root_x1 = 2131755026;
        public static int sdk_imaging_le_isrg_root_x2 = 2131755027;
        public static int sdk_imaging_le_r10 = 2131755028;
        public static int sdk_imaging_le_r11 = 2131755029;
        public static int sdk_imaging_le_root_ye = 2131755030;
        public static int sdk_imaging_le_root_yr = 2131755031;
        public static int sdk_imaging_le_ye1 = 2131755032;
        public static int sdk_imaging_le_ye2 = 2131755033;
        public static int sdk_imaging_le_ye3 = 2131755034;
        public static int sdk_imaging_le_yr1 = 2131755035;
        public static int sdk_imaging_le_yr2 = 2131755036;
        public static int sdk_imaging_le_yr3 = 2131755037;
        public static int sdk_imaging_mail_ru_infrastructure_root = 2131755038;
        public static int sdk_imaging_ministry_of_digital_root = 2131755039;
        public static int sdk_imaging_ministry_of_digital_sub = 2131755040;
        public static int sdk_imaging_ministry_of_digital_sub_2024 = 2131755041;
        public static int sdk_imaging_vk_ca = 2131755042;
        public static int sdk_imaging_vk_mail_ca = 2131755043;
    }
}
