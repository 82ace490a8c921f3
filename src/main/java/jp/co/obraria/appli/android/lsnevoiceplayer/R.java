package jp.co.obraria.appli.android.lsnevoiceplayer;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static final int main=0x7f0a002b;
    }

    public static final class id {
        private id() {}

        public static final int button_play=0x7f070062;
    }

    public static final class string {
        private string() {}

        public static final int app_name=0x7f0c0040;
    }
}
