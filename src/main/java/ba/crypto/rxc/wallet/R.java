package ba.crypto.rxc.wallet;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webView = 0x7f05004e;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
}
