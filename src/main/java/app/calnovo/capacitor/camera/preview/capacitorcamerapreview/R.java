package app.calnovo.capacitor.camera.preview.capacitorcamerapreview;

public final class R {

    private R() {
    }

    public static final class id {
        public static int camera_container = 2131296369;
        public static int camera_loader = 2131296370;
        public static int camera_loader_spinner = 2131296371;
        public static int frame_camera_cont = 2131296478;
        public static int frame_container = 2131296479;
        public static int frame_view = 2131296480;
        public static int picture_view = 2131296641;
        public static int video_view = 2131296784;
        public static int webview = 2131296793;

        private id() {
        }
    }

    public static final class layout {
        public static int bridge_layout_main = 2131492894;
        public static int camera_activity = 2131492897;

        private layout() {
        }
    }

    public static final class string {
        public static int my_string = 2131820741;

        private string() {
        }
    }

    public static final class style {
        public static int CameraPreviewTheme = 2131886380;

        private style() {
        }
    }
}
