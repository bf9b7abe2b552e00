package com.dorrovo.ads;

/**
 * Groups fixed integer ids by kind into two nested holders of constants, BoolIds and StringIds,
 * with no methods or state beyond these values.
 */
public final class AdsResources {

	public static final class BoolIds {
		public static final int abc_action_bar_embed_tabs = 2131427328;
		public static final int abc_allow_stacked_button_bar = 2131427330;
		public static final int abc_config_actionMenuItemAllCaps = 2131427331;
		public static final int abc_config_closeDialogWhenTouchOutside = 2131427332;
		public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131427333;
		/**
		 * Declared blank and set in the static block below, so unlike its neighbours it is not a
		 * compile-time constant. Code that reads it gets the value when this class initializes
		 * instead of having the number copied into its own class file.
		 */
		public static final int admob_designed_for_families;

		static {
			// The static block must assign this blank final exactly once, or the class does not
			// compile.
			admob_designed_for_families = 2131427334;
		}
	}

	/**
	 * The values here are not in name order: the abc_font_family entries, for example, are larger
	 * than abc_search_hint, which follows them. Any lookup over these ids must not assume sorted
	 * or contiguous values.
	 */
	public static final class StringIds {
		public static final int abc_action_bar_home_description = 2131230720;
		public static final int abc_action_bar_home_description_format = 2131230721;
		public static final int abc_action_bar_home_subtitle_description_format = 2131230722;
		public static final int abc_action_bar_up_description = 2131230723;
		public static final int abc_action_menu_overflow_description = 2131230724;
		public static final int abc_action_mode_done = 2131230725;
		public static final int abc_activity_chooser_view_see_all = 2131230726;
		public static final int abc_activitychooserview_choose_application = 2131230727;
		public static final int abc_capital_off = 2131230728;
		public static final int abc_capital_on = 2131230729;
		public static final int abc_font_family_body_1_material = 2131230886;
		public static final int abc_font_family_body_2_material = 2131230887;
		public static final int abc_font_family_button_material = 2131230888;
		public static final int abc_font_family_caption_material = 2131230889;
		public static final int abc_font_family_display_1_material = 2131230890;
		public static final int abc_font_family_display_2_material = 2131230891;
		public static final int abc_font_family_display_3_material = 2131230892;
		public static final int abc_font_family_display_4_material = 2131230893;
		public static final int abc_font_family_headline_material = 2131230894;
		public static final int abc_font_family_menu_material = 2131230895;
		public static final int abc_font_family_subhead_material = 2131230896;
		public static final int abc_font_family_title_material = 2131230897;
		public static final int abc_search_hint = 2131230730;
		public static final int abc_searchview_description_clear = 2131230731;
		public static final int abc_searchview_description_query = 2131230732;
		public static final int abc_searchview_description_search = 2131230733;
		public static final int abc_searchview_description_submit = 2131230734;
		public static final int abc_searchview_description_voice = 2131230735;
		public static final int abc_shareactionprovider_share_with = 2131230736;
		public static final int abc_shareactionprovider_share_with_application = 2131230737;
		public static final int abc_toolbar_collapse_description = 2131230738;
		public static final int appbar_scrolling_view_behavior = 2131230899;
		public static final int bottom_sheet_behavior = 2131230901;
		public static final int character_counter_pattern = 2131230903;
		public static final int colortv_id = 2131230904;
		public static final int common_google_play_services_enable_button = 2131230762;
		public static final int common_google_play_services_enable_text = 2131230763;
		public static final int common_google_play_services_enable_title = 2131230764;
		public static final int common_google_play_services_install_button = 2131230765;
		public static final int common_google_play_services_install_text = 2131230766;
		public static final int common_google_play_services_install_title = 2131230767;
		public static final int common_google_play_services_notification_ticker = 2131230768;
		public static final int common_google_play_services_unknown_issue = 2131230769;
		public static final int common_google_play_services_unsupported_text = 2131230770;
		public static final int common_google_play_services_update_button = 2131230771;
		public static final int common_google_play_services_update_text = 2131230772;
		public static final int common_google_play_services_update_title = 2131230773;
		public static final int common_google_play_services_updating_text = 2131230774;
		public static final int common_google_play_services_wear_update_text = 2131230775;
		public static final int common_open_on_phone = 2131230776;
		public static final int common_signin_button_text = 2131230777;
		public static final int common_signin_button_text_long = 2131230778;
		public static final int exo_controls_fastforward_description = 2131230779;
		public static final int exo_controls_next_description = 2131230780;
		public static final int exo_controls_pause_description = 2131230781;
		public static final int exo_controls_play_description = 2131230782;
		public static final int exo_controls_previous_description = 2131230783;
		public static final int exo_controls_rewind_description = 2131230784;
		public static final int exo_controls_stop_description = 2131230785;
		public static final int password_toggle_content_description = 2131230921;
		public static final int path_password_eye = 2131230922;
		public static final int path_password_eye_mask_strike_through = 2131230923;
		public static final int path_password_eye_mask_visible = 2131230924;
		public static final int path_password_strike_through = 2131230925;
		public static final int s1 = 2131230787;
		public static final int s2 = 2131230788;
		public static final int s3 = 2131230789;
		public static final int s4 = 2131230790;
		public static final int s5 = 2131230791;
		public static final int s6 = 2131230792;
		public static final int search_menu_title = 2131230793;
		public static final int status_bar_notification_info_overflow = 2131230794;

		/**
		 * These three are blank finals filled in the static block below. They are read at class
		 * initialization rather than inlined into callers like the literal constants around them,
		 * so a changed value reaches callers without recompiling them.
		 */
		public static final int admob_banner_id;
		public static final int admob_interstitial_id;
		public static final int admob_reward_id;
		/**
		 * Literal initializers make these compile-time constants, so callers hold copies of the
		 * numbers and a change here only reaches callers that are recompiled.
		 */
		public static final int amzads_id = 2131230898;
		public static final int mopub_banner_id = 2131230882;
		public static final int mopub_interstitial_id = 2131230883;
		public static final int mopub_reward_id = 2131230884;
		public static final int vungle_id = 2131230885;

		static {
			// Each of the three blank finals above must be assigned here exactly once; dropping or
			// duplicating an assignment breaks compilation.
			admob_banner_id = 2131230877;
			admob_interstitial_id = 2131230878;
			admob_reward_id = 2131230879;
		}
	}
}
