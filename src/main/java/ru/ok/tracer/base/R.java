package ru.ok.tracer.base;

public final class R {

    private R() {
    }

    public static final class raw {
        @SuppressWarnings("unused")
        public static int rootca_ssl_rsa2022 = 2131558402;
        @SuppressWarnings("unused")
        public static int ru_ok_tracer_keep = 2131558403;

        private raw() {
        }
    }
}
