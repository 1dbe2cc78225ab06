package st.martin.bantumi;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon = 0x7f020000;
        public static final int numfont = 0x7f020001;
        public static final int textfont = 0x7f020002;
    }
    public static final class id {
        public static final int leftSpacer = 0x7f060000;
        public static final int rightSpacer = 0x7f060002;
        public static final int scan_button = 0x7f060001;
    }
    public static final class layout {
        public static final int scan_button = 0x7f030000;
    }
    public static final class raw {
        public static final int numfont = 0x7f040000;
        public static final int textfont = 0x7f040001;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int bluetooth_button = 0x7f05000b;
        public static final int bluetooth_select_title = 0x7f050007;
        public static final int cancel_button = 0x7f05000c;
        public static final int cancel_scan_button = 0x7f050006;
        public static final int connect_button = 0x7f050018;
        public static final int connecting = 0x7f050001;
        public static final int connecting_msg = 0x7f050002;
        public static final int connection_closed_msg = 0x7f05001a;
        public static final int host_button = 0x7f050010;
        public static final int hostjoin_msg = 0x7f05000f;
        public static final int hostname_hint = 0x7f050016;
        public static final int join_button = 0x7f050011;
        public static final int multiplayer_bluetooth_title = 0x7f05000e;
        public static final int multiplayer_msg = 0x7f050009;
        public static final int multiplayer_tcpip_host_msg = 0x7f050015;
        public static final int multiplayer_tcpip_host_title = 0x7f050014;
        public static final int multiplayer_tcpip_join_msg = 0x7f050013;
        public static final int multiplayer_tcpip_join_title = 0x7f050012;
        public static final int multiplayer_tcpip_title = 0x7f05000d;
        public static final int multiplayer_title = 0x7f050008;
        public static final int port_hint = 0x7f050017;
        public static final int scan_button = 0x7f050005;
        public static final int tcpip_button = 0x7f05000a;
        public static final int waiting = 0x7f050003;
        public static final int waiting_msg = 0x7f050004;
        public static final int warning_title = 0x7f050019;
    }
}
