package com.dalrivia.mcarex;

public final class R {
	public static final class array {
		public static final int option_list = 0x7f050000;
	}
	public static final class attr {
	}
	public static final class drawable {
		public static final int button_set = 0x7f020000;
		public static final int icon = 0x7f020001;
		public static final int main_button = 0x7f020002;
		public static final int main_gyro = 0x7f020003;
		public static final int mcar_splash = 0x7f020004;
		public static final int round = 0x7f020005;
	}
	public static final class id {
		public static final int button_scan = 0x7f070006;
		public static final int calib_alignment = 0x7f070012;
		public static final int fornt_rear_change = 0x7f070013;
		public static final int gyromode = 0x7f070011;
		public static final int idSetAlignmentDlg = 0x7f070009;
		public static final int item1 = 0x7f07000d;
		public static final int item2 = 0x7f07000e;
		public static final int item3 = 0x7f07000f;
		public static final int main = 0x7f070007;
		public static final int menu_settings = 0x7f07000c;
		public static final int new_devices = 0x7f070005;
		public static final int option_test_btt = 0x7f070008;
		public static final int paired_devices = 0x7f070003;
		public static final int secure_connect_scan = 0x7f070010;
		public static final int seekBarCalibAlign = 0x7f07000b;
		public static final int textViewCalibAlign = 0x7f07000a;
		public static final int title_left_text = 0x7f070000;
		public static final int title_new_devices = 0x7f070004;
		public static final int title_paired_devices = 0x7f070002;
		public static final int title_right_text = 0x7f070001;
	}
	public static final class layout {
		public static final int custom_title = 0x7f030000;
		public static final int device_list = 0x7f030001;
		public static final int device_list0 = 0x7f030002;
		public static final int device_list1 = 0x7f030003;
		public static final int device_list2 = 0x7f030004;
		public static final int device_name = 0x7f030005;
		public static final int main = 0x7f030006;
		public static final int message = 0x7f030007;
		public static final int set_alignment = 0x7f030008;
		public static final int splash = 0x7f030009;
	}
	public static final class menu {
		public static final int activity_splash = 0x7f060000;
		public static final int menu = 0x7f060001;
		public static final int option_menu = 0x7f060002;
	}
	public static final class string {
		public static final int app_name = 0x7f040000;
		public static final int bt_not_enabled_leaving = 0x7f040003;
		public static final int button_scan = 0x7f04000d;
		public static final int calib_alignment = 0x7f040011;
		public static final int gyromode = 0x7f040010;
		public static final int hello_world = 0x7f040018;
		public static final int insecure_connect = 0x7f04000f;
		public static final int menu_fornt_rear_change = 0x7f040014;
		public static final int menu_funy_horn = 0x7f040016;
		public static final int menu_setAlignment = 0x7f040012;
		public static final int menu_settings = 0x7f040019;
		public static final int menu_start_ready_position = 0x7f040015;
		public static final int menu_zigzag = 0x7f040013;
		public static final int none_found = 0x7f04000a;
		public static final int none_paired = 0x7f040009;
		public static final int not_connected = 0x7f040002;
		public static final int scanning = 0x7f040007;
		public static final int secure_connect = 0x7f04000e;
		public static final int select_device = 0x7f040008;
		public static final int send = 0x7f040001;
		public static final int strAlignValue = 0x7f040017;
		public static final int title_activity_splash = 0x7f04001a;
		public static final int title_connected_to = 0x7f040005;
		public static final int title_connecting = 0x7f040004;
		public static final int title_not_connected = 0x7f040006;
		public static final int title_other_devices = 0x7f04000c;
		public static final int title_paired_devices = 0x7f04000b;
	}
}
