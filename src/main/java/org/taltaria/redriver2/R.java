package org.taltaria.redriver2;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int driver2_icon = 0x7f06005e;
        public static int splash_driver2_logo = 0x7f06006b;
        public static int splash_system_transparent = 0x7f06006c;
        public static int touch_analog_steer = 0x7f06006f;
        public static int touch_button = 0x7f060070;
        public static int touch_edit_done = 0x7f060071;
        public static int touch_hiponite_label_action = 0x7f060072;
        public static int touch_hiponite_label_brake = 0x7f060073;
        public static int touch_hiponite_label_burnout = 0x7f060074;
        public static int touch_hiponite_label_camera = 0x7f060075;
        public static int touch_hiponite_label_gas = 0x7f060076;
        public static int touch_hiponite_label_handbrake = 0x7f060077;
        public static int touch_hiponite_label_horn = 0x7f060078;
        public static int touch_hiponite_label_left = 0x7f060079;
        public static int touch_hiponite_label_look_left = 0x7f06007a;
        public static int touch_hiponite_label_look_right = 0x7f06007b;
        public static int touch_hiponite_label_rear = 0x7f06007c;
        public static int touch_hiponite_label_right = 0x7f06007d;
        public static int touch_hiponite_onfoot_left = 0x7f06007e;
        public static int touch_hiponite_onfoot_look_left = 0x7f06007f;
        public static int touch_hiponite_onfoot_look_right = 0x7f060080;
        public static int touch_hiponite_onfoot_rear = 0x7f060081;
        public static int touch_hiponite_onfoot_right = 0x7f060082;
        public static int touch_hiponite_onfoot_steps = 0x7f060083;
        public static int touch_hiponite_pause = 0x7f060084;
        public static int touch_label_action = 0x7f060085;
        public static int touch_label_brake = 0x7f060086;
        public static int touch_label_burnout = 0x7f060087;
        public static int touch_label_camera = 0x7f060088;
        public static int touch_label_gas = 0x7f060089;
        public static int touch_label_handbrake = 0x7f06008a;
        public static int touch_label_horn = 0x7f06008b;
        public static int touch_label_left = 0x7f06008c;
        public static int touch_label_look_left = 0x7f06008d;
        public static int touch_label_look_right = 0x7f06008e;
        public static int touch_label_pause = 0x7f06008f;
        public static int touch_label_rear = 0x7f060090;
        public static int touch_label_right = 0x7f060091;
        public static int touch_onfoot_dpad = 0x7f060092;
        public static int touch_onfoot_left = 0x7f060093;
        public static int touch_onfoot_look_left = 0x7f060094;
        public static int touch_onfoot_look_right = 0x7f060095;
        public static int touch_onfoot_rear = 0x7f060096;
        public static int touch_onfoot_right = 0x7f060097;
        public static int touch_onfoot_steps = 0x7f060098;
        public static int touch_pedal = 0x7f060099;
        public static int touch_steer = 0x7f06009a;

        private drawable() {
        }
    }

    public static final class color {
        public static int touch_control_fill = 0x7f040057;
        public static int touch_control_fill_pressed = 0x7f040058;
        public static int touch_control_fill_strong = 0x7f040059;
        public static int touch_control_pause_fill = 0x7f04005a;
        public static int touch_control_stroke = 0x7f04005b;
        public static int touch_control_stroke_pressed = 0x7f04005c;
        public static int touch_control_text = 0x7f04005d;

        private color() {
        }
    }

    public static final class id {
        public static int btn_action = 0x7f07005f;
        public static int btn_brake = 0x7f070060;
        public static int btn_burnout = 0x7f070061;
        public static int btn_camera = 0x7f070062;
        public static int btn_gas = 0x7f070063;
        public static int btn_handbrake = 0x7f070064;
        public static int btn_horn = 0x7f070065;
        public static int btn_look_left = 0x7f070066;
        public static int btn_look_right = 0x7f070067;
        public static int btn_onfoot_dpad = 0x7f070068;
        public static int btn_onfoot_steps = 0x7f070069;
        public static int btn_rear = 0x7f07006a;
        public static int btn_steer_analog = 0x7f07006b;
        public static int btn_steer_left = 0x7f07006c;
        public static int btn_steer_right = 0x7f07006d;
        public static int edit_layout_done = 0x7f07009e;
        public static int edit_layout_opacity_minus = 0x7f07009f;
        public static int edit_layout_opacity_plus = 0x7f0700a0;
        public static int edit_layout_reset = 0x7f0700a1;
        public static int edit_layout_selected = 0x7f0700a2;
        public static int edit_layout_size_minus = 0x7f0700a3;
        public static int edit_layout_size_plus = 0x7f0700a4;
        public static int edit_layout_toolbar = 0x7f0700a5;
        public static int gameplay_controls = 0x7f0700ad;
        public static int gx_action = 0x7f0700b4;
        public static int gx_brake = 0x7f0700b5;
        public static int gx_burnout = 0x7f0700b6;
        public static int gx_camera = 0x7f0700b7;
        public static int gx_gas = 0x7f0700b8;
        public static int gx_handbrake = 0x7f0700b9;
        public static int gx_look_left = 0x7f0700ba;
        public static int gx_look_right = 0x7f0700bb;
        public static int gx_onfoot_dpad = 0x7f0700bc;
        public static int gx_onfoot_steps = 0x7f0700bd;
        public static int gx_rear = 0x7f0700be;
        public static int gx_steer_left = 0x7f0700bf;
        public static int gx_steer_right = 0x7f0700c0;
        public static int gy_action = 0x7f0700c1;
        public static int gy_brake = 0x7f0700c2;
        public static int gy_burnout = 0x7f0700c3;
        public static int gy_camera = 0x7f0700c4;
        public static int gy_gas = 0x7f0700c5;
        public static int gy_handbrake = 0x7f0700c6;
        public static int gy_look_left = 0x7f0700c7;
        public static int gy_look_right = 0x7f0700c8;
        public static int gy_onfoot_dpad = 0x7f0700c9;
        public static int gy_onfoot_steps = 0x7f0700ca;
        public static int gy_rear = 0x7f0700cb;
        public static int gy_steer_left = 0x7f0700cc;
        public static int gy_steer_right = 0x7f0700cd;
        public static int img_onfoot_left = 0x7f0700d9;
        public static int img_onfoot_right = 0x7f0700da;
        public static int touch_controls_preview_root = 0x7f070151;

        private id() {
        }
    }

    public static final class layout {
        public static int game_controls = 0x7f0a001d;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b001c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0005;
        public static int BootstrapTheme = 0x7f0c00a2;

        private style() {
        }
    }
}
