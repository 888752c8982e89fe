package de.evtevio.scanner;

/**
 * Convenience holder of all resources provided by the library. Use it like {@link android.R}
 */
public final class R {
    /** No instances */
    private R() {
    }

    public static final class attr {

        public static int allow_frontcamera = 0x7f040036;

        public static int decode_interval = 0x7f04015b;

        public static int reticle_color = 0x7f0403f0;

        public static int reticle_fraction = 0x7f0403f1;

        public static int use_flash = 0x7f04054d;

        private attr() {
        }
    }

    public static final class id {

        /** The preview view */
        public static int camera_preview = 0x7f0a02d0;

        /** The reticle view */
        public static int reticle = 0x7f0a0d35;

        private id() {
        }
    }

    public static final class layout {

        /** The layout of {@code ScannerView} */
        public static int scanner = 0x7f0d018b;

        private layout() {
        }
    }

    public static final class string {

        /** The application's name */
        public static int app_name = 0x7f12002b;

        private string() {
        }
    }

    public static final class styleable {

        /**
         * Should be used to reference the {@code allow_frontcamera} attribute
         */
        public static int ScannerView_allow_frontcamera = 0;

        /**
         * Should be used to reference the {@code decode_interval} attribute
         */
        public static int ScannerView_decode_interval = 1;

        /**
         * Should be used to reference the {@code reticle_color} attribute
         */
        public static int ScannerView_reticle_color = 2;

        /**
         * Should be used to reference the {@code reticle_fraction} attribute
         */
        public static int ScannerView_reticle_fraction = 3;

        /**
         * Should be used to reference the {@code use_flash} attribute
         */
        public static int ScannerView_use_flash = 4;

        /**
         * The attribute resource ids of {@code ScannerView}
         */
        public static int[] ScannerView = new int[] {
            0x7f040036,
            0x7f04015b,
            0x7f0403f0,
            0x7f0403f1,
            0x7f04054d
        };

        private styleable() {
        }
    }
}
