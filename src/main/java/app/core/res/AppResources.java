/*
 * AppResources gathers the generated R ids for strings, views, drawables, layouts, menus, colors
 * and a style into one nested holder per resource type. Screens read the ids from here instead of
 * from R directly. Each constant has exactly the resource's name, so renaming or deleting a
 * resource under res means updating the matching line here, or the build fails. Every class is a
 * non-instantiable holder of static ints; nothing here loads or resolves a resource by itself.
 */
package app.core.res;

import com.sydera.multilineforintune.R;

/**
 * Resource ids for the voicemail screens, grouped by resource type. Each constant is the R value
 * of the same name.
 */
public final class AppResources {

    /**
     * The private constructor blocks instances, since the class is only a namespace for the nested
     * holders.
     */
    private AppResources() {
    }

    /**
     * StringRes holds string ids only; turning one into text needs a Context call such as
     * getString, which also picks the text for the device locale.
     */
    public static final class StringRes {
        /**
         * Each nested holder repeats the private-constructor pattern so that none of them can be
         * instantiated either.
         */
        private StringRes() {
        }

        /**
         * The four uppercase names keep the resource names exactly as they are declared, so they
         * are not constants named in Java style.
         */
        public static final int GREETING_ACTIVE = R.string.GREETING_ACTIVE;
        public static final int GREETING_TYPE = R.string.GREETING_TYPE;
        public static final int PREFERRED_GREETING = R.string.PREFERRED_GREETING;
        public static final int SPOKEN_STATE = R.string.SPOKEN_STATE;
        /**
         * Each confirmation, progress and failure message has its own id; changing the text of one
         * resource leaves every other line untouched.
         */
        public static final int activate_default_greeting_confirmation = R.string.activate_default_greeting_confirmation;
        public static final int activate_greeting_confirmation = R.string.activate_greeting_confirmation;
        public static final int activating_greeting = R.string.activating_greeting;
        public static final int audio_attachment_missing = R.string.audio_attachment_missing;
        public static final int barred_number = R.string.barred_number;
        /**
         * The four block_dialog ids belong together by name (message, no, title, yes) and are best
         * changed as a set so the dialog stays consistent.
         */
        public static final int block_dialog_message = R.string.block_dialog_message;
        public static final int block_dialog_no = R.string.block_dialog_no;
        public static final int block_dialog_title = R.string.block_dialog_title;
        public static final int block_dialog_yes = R.string.block_dialog_yes;
        public static final int block_label = R.string.block_label;
        public static final int block_not_supported = R.string.block_not_supported;
        public static final int blocked_caller = R.string.blocked_caller;
        /**
         * The generic cancel, ok, yes and no labels sit beside the dialog-specific ones, so a
         * dialog can use either set.
         */
        public static final int cancel = R.string.cancel;
        public static final int confirm_greeting_activation = R.string.confirm_greeting_activation;
        public static final int confirm_greeting_deactivation = R.string.confirm_greeting_deactivation;
        public static final int custom_greeting_not_found = R.string.custom_greeting_not_found;
        public static final int default_greeting_name = R.string.default_greeting_name;
        public static final int default_greeting_number = R.string.default_greeting_number;
        public static final int delete_confirm_cancel = R.string.delete_confirm_cancel;
        /**
         * Two parallel sets of delete ids exist, delete_confirm_* and delete_dialog_*; they are
         * separate resources, and editing one set changes nothing shown through the other.
         */
        public static final int delete_confirm_message = R.string.delete_confirm_message;
        public static final int delete_confirm_ok = R.string.delete_confirm_ok;
        public static final int delete_confirm_title = R.string.delete_confirm_title;
        public static final int delete_dialog_message = R.string.delete_dialog_message;
        public static final int delete_dialog_no = R.string.delete_dialog_no;
        public static final int delete_dialog_title = R.string.delete_dialog_title;
        public static final int delete_dialog_yes = R.string.delete_dialog_yes;
        public static final int delete_message = R.string.delete_message;
        public static final int delete_title = R.string.delete_title;
        /**
         * Several ids have similar names, such as delete_wifi_required, sync_requires_wifi,
         * sync_wifi_required and wifi_required; each one points to its own resource, so their
         * texts can drift apart unless they are edited together.
         */
        public static final int delete_wifi_required = R.string.delete_wifi_required;
        public static final int discard = R.string.discard;
        public static final int downloading = R.string.downloading;
        public static final int flag = R.string.flag;
        public static final int greeting_activation_failed = R.string.greeting_activation_failed;
        public static final int greeting_not_recorded = R.string.greeting_not_recorded;
        public static final int greeting_too_short = R.string.greeting_too_short;
        public static final int greeting_update_failed = R.string.greeting_update_failed;
        public static final int greeting_update_success = R.string.greeting_update_success;
        public static final int greetings_limit_reached = R.string.greetings_limit_reached;
        public static final int greetings_sync_failed = R.string.greetings_sync_failed;
        public static final int greetings_title = R.string.greetings_title;
        public static final int media_not_found = R.string.media_not_found;
        /**
         * Menu titles come in opposite pairs by name (heard/unheard, play/stop); a caller that
         * toggles a title has to name both ids.
         */
        public static final int menu_mark_heard = R.string.menu_mark_heard;
        public static final int menu_mark_unheard = R.string.menu_mark_unheard;
        public static final int menu_play_voicemail = R.string.menu_play_voicemail;
        public static final int menu_stop_playback = R.string.menu_stop_playback;
        public static final int microphone_permission_message = R.string.microphone_permission_message;
        public static final int network_unavailable = R.string.network_unavailable;
        /**
         * The ids no and yes share their names with Java's usual words but are plain ints like the
         * rest.
         */
        public static final int no = R.string.no;
        public static final int no_internet_connection = R.string.no_internet_connection;
        public static final int no_sender = R.string.no_sender;
        public static final int no_transcription_text = R.string.no_transcription_text;
        public static final int normal_greeting_type = R.string.normal_greeting_type;
        public static final int not_downloaded_value = R.string.not_downloaded_value;
        public static final int not_in_contact = R.string.not_in_contact;
        public static final int number_not_supported = R.string.number_not_supported;
        public static final int ok = R.string.ok;
        public static final int pause = R.string.pause;
        public static final int permission_title = R.string.permission_title;
        public static final int play = R.string.play;
        /**
         * The several caller and sender fallbacks (private, unknown, not in contact, placeholders)
         * are distinct resources, so each case can be worded on its own.
         */
        public static final int private_caller = R.string.private_caller;
        public static final int recording_not_found = R.string.recording_not_found;
        public static final int request_failed = R.string.request_failed;
        public static final int rerecord = R.string.rerecord;
        public static final int rerecord_confirmation = R.string.rerecord_confirmation;
        public static final int sender_placeholder = R.string.sender_placeholder;
        public static final int sender_placeholder_alt = R.string.sender_placeholder_alt;
        public static final int spoken_name_greeting = R.string.spoken_name_greeting;
        public static final int spoken_name_missing = R.string.spoken_name_missing;
        public static final int sync_requires_wifi = R.string.sync_requires_wifi;
        public static final int sync_wifi_required = R.string.sync_wifi_required;
        public static final int syncing_greetings = R.string.syncing_greetings;
        /**
         * today and yesterday are two separate ids; any other day has to be formatted by the
         * caller.
         */
        public static final int today = R.string.today;
        public static final int trash = R.string.trash;
        public static final int trash_title = R.string.trash_title;
        public static final int unblock_label = R.string.unblock_label;
        public static final int unflag = R.string.unflag;
        public static final int unknown_caller = R.string.unknown_caller;
        public static final int unknown_number = R.string.unknown_number;
        public static final int unknown_sender = R.string.unknown_sender;
        public static final int updating_greeting = R.string.updating_greeting;
        /**
         * Entries stay in alphabetical order by resource name, which makes a missing or duplicated
         * id easy to spot.
         */
        public static final int voice_signature_type = R.string.voice_signature_type;
        public static final int voicemail_audio_missing = R.string.voicemail_audio_missing;
        public static final int voicemail_not_available = R.string.voicemail_not_available;
        public static final int wifi_not_connected = R.string.wifi_not_connected;
        public static final int wifi_required = R.string.wifi_required;
        public static final int yes = R.string.yes;
        public static final int yesterday = R.string.yesterday;
    }

    /**
     * IdRes holds view ids as used by findViewById; one id may occur in more than one layout, and
     * the lookup returns whichever view in the searched hierarchy carries it.
     */
    public static final class IdRes {
        private IdRes() {
        }

        /**
         * A view id only resolves inside an inflated hierarchy that declares it, and a lookup
         * there returns null otherwise.
         */
        public static final int add_contact = R.id.add_contact;
        public static final int add_greeting = R.id.add_greeting;
        public static final int app_bar = R.id.app_bar;
        public static final int app_bar_layout = R.id.app_bar_layout;
        public static final int audio_layout = R.id.audio_layout;
        public static final int block = R.id.block;
        public static final int callback_label = R.id.callback_label;
        public static final int callback_number = R.id.callback_number;
        public static final int contact_name = R.id.contact_name;
        /**
         * The custom_greeting_*, spoken_name_* and system_* families name matching controls
         * (checkbox or radio, play, progress, position or time) for each greeting row.
         */
        public static final int custom_greeting_checkbox = R.id.custom_greeting_checkbox;
        public static final int custom_greeting_duration = R.id.custom_greeting_duration;
        public static final int custom_greeting_layout = R.id.custom_greeting_layout;
        public static final int custom_greeting_play_pause = R.id.custom_greeting_play_pause;
        public static final int custom_greeting_play_progress = R.id.custom_greeting_play_progress;
        public static final int custom_greeting_position = R.id.custom_greeting_position;
        public static final int custom_greeting_record_progress = R.id.custom_greeting_record_progress;
        public static final int custom_greeting_record_start = R.id.custom_greeting_record_start;
        public static final int custom_greeting_record_stop = R.id.custom_greeting_record_stop;
        /**
         * Separate toolbar ids exist for dark, light and themed variants; code that switches
         * between them has to address each id by name.
         */
        public static final int dark_toolbar = R.id.dark_toolbar;
        public static final int date = R.id.date;
        public static final int default_greeting_checkbox = R.id.default_greeting_checkbox;
        public static final int default_greeting_layout = R.id.default_greeting_layout;
        public static final int default_greeting_number = R.id.default_greeting_number;
        public static final int delete = R.id.delete;
        public static final int duration_text = R.id.duration_text;
        public static final int empty_layout = R.id.empty_layout;
        public static final int forward = R.id.forward;
        public static final int greetings_list = R.id.greetings_list;
        public static final int item_save = R.id.item_save;
        public static final int light_toolbar = R.id.light_toolbar;
        public static final int list_item_layout = R.id.list_item_layout;
        /**
         * menu_* ids are item ids matched in menu callbacks, not view ids, though they share the
         * id namespace.
         */
        public static final int menu_delete = R.id.menu_delete;
        public static final int menu_details = R.id.menu_details;
        public static final int menu_edit = R.id.menu_edit;
        public static final int menu_flag = R.id.menu_flag;
        public static final int menu_heard = R.id.menu_heard;
        public static final int menu_play = R.id.menu_play;
        public static final int menu_restore = R.id.menu_restore;
        public static final int menu_save = R.id.menu_save;
        public static final int menu_transcript = R.id.menu_transcript;
        public static final int message_data = R.id.message_data;
        public static final int message_date = R.id.message_date;
        public static final int message_duration = R.id.message_duration;
        /**
         * number_option_cancel, number_option_first and number_option_second are kept as three
         * separate ids, so each choice can be told apart in a click handler.
         */
        public static final int number_option_cancel = R.id.number_option_cancel;
        public static final int number_option_first = R.id.number_option_first;
        public static final int number_option_second = R.id.number_option_second;
        public static final int play_button = R.id.play_button;
        public static final int playback_status = R.id.playback_status;
        public static final int playback_timer = R.id.playback_timer;
        public static final int playing_text = R.id.playing_text;
        public static final int progress_bar = R.id.progress_bar;
        public static final int seek_bar = R.id.seek_bar;
        public static final int sender_name = R.id.sender_name;
        public static final int speaker_button = R.id.speaker_button;
        public static final int speaker_toggle = R.id.speaker_toggle;
        /**
         * The spoken-name family is the largest group here; adding a control to that row means
         * adding its id in this alphabetical block.
         */
        public static final int spoken_name_checkbox = R.id.spoken_name_checkbox;
        public static final int spoken_name_duration = R.id.spoken_name_duration;
        public static final int spoken_name_layout = R.id.spoken_name_layout;
        public static final int spoken_name_more_button = R.id.spoken_name_more_button;
        public static final int spoken_name_play_button = R.id.spoken_name_play_button;
        public static final int spoken_name_play_pause = R.id.spoken_name_play_pause;
        public static final int spoken_name_play_progress = R.id.spoken_name_play_progress;
        public static final int spoken_name_position = R.id.spoken_name_position;
        public static final int spoken_name_radio = R.id.spoken_name_radio;
        public static final int spoken_name_record_progress = R.id.spoken_name_record_progress;
        public static final int spoken_name_record_start = R.id.spoken_name_record_start;
        public static final int spoken_name_record_stop = R.id.spoken_name_record_stop;
        public static final int spoken_name_row_highlight = R.id.spoken_name_row_highlight;
        public static final int spoken_name_row_layout = R.id.spoken_name_row_layout;
        public static final int spoken_name_seek_bar = R.id.spoken_name_seek_bar;
        public static final int spoken_name_time = R.id.spoken_name_time;
        public static final int subtitle_layout = R.id.subtitle_layout;
        /**
         * swipe_refresh and trash_swipe_refresh are different ids, so the two refresh containers
         * are found separately.
         */
        public static final int swipe_refresh = R.id.swipe_refresh;
        public static final int system_controls_layout = R.id.system_controls_layout;
        public static final int system_greeting_radio = R.id.system_greeting_radio;
        public static final int system_greeting_seek_bar = R.id.system_greeting_seek_bar;
        public static final int system_greeting_time = R.id.system_greeting_time;
        public static final int system_play_button = R.id.system_play_button;
        public static final int system_player_layout = R.id.system_player_layout;
        public static final int system_row_highlight = R.id.system_row_highlight;
        public static final int system_row_layout = R.id.system_row_layout;
        public static final int time_text = R.id.time_text;
        /**
         * toolbar, toolbar_themed and the toolbar_* fields are distinct, so a layout may carry
         * several at once.
         */
        public static final int toolbar = R.id.toolbar;
        public static final int toolbar_date = R.id.toolbar_date;
        public static final int toolbar_photo = R.id.toolbar_photo;
        public static final int toolbar_themed = R.id.toolbar_themed;
        public static final int toolbar_title = R.id.toolbar_title;
        public static final int transcript_text = R.id.transcript_text;
        /**
         * trash_list and trash_recycler_view are two separate ids, which lets two layouts name
         * their list views differently.
         */
        public static final int trash_list = R.id.trash_list;
        public static final int trash_recycler_view = R.id.trash_recycler_view;
        public static final int trash_swipe_refresh = R.id.trash_swipe_refresh;
        public static final int unblock = R.id.unblock;
    }

    /**
     * DrawableIds holds image resource ids; unlike the other holders its name ends in Ids rather
     * than Res.
     */
    public static final class DrawableIds {
        private DrawableIds() {
        }

        /**
         * The ids are int references, and loading the image itself still needs a Context or
         * Resources call.
         */
        public static final int bg_callback = R.drawable.bg_callback;
        public static final int bg_voicemail = R.drawable.bg_voicemail;
        /**
         * Several icons come in named pairs such as dark and light, black and blue, or a theme
         * variant, and each variant is its own id.
         */
        public static final int ic_arrow_back_dark = R.drawable.ic_arrow_back_dark;
        public static final int ic_back_default = R.drawable.ic_back_default;
        public static final int ic_back_themed = R.drawable.ic_back_themed;
        public static final int ic_delete_icon_black = R.drawable.ic_delete_icon_black;
        public static final int ic_delete_icon_blue = R.drawable.ic_delete_icon_blue;
        public static final int ic_home_dark = R.drawable.ic_home_dark;
        public static final int ic_home_light = R.drawable.ic_home_light;
        public static final int ic_home_light_theme = R.drawable.ic_home_light_theme;
        public static final int ic_overflow_dark_theme = R.drawable.ic_overflow_dark_theme;
        public static final int ic_overflow_light_theme = R.drawable.ic_overflow_light_theme;
        /**
         * ic_pause and ic_play are separate ids, so a play/pause toggle swaps between the two.
         */
        public static final int ic_pause = R.drawable.ic_pause;
        public static final int ic_play = R.drawable.ic_play;
        /**
         * ic_speaker_on and ic_speaker_off form the same kind of on/off pair for the speaker
         * control.
         */
        public static final int ic_speaker_off = R.drawable.ic_speaker_off;
        public static final int ic_speaker_on = R.drawable.ic_speaker_on;
    }

    /**
     * LayoutRes holds the layout ids that are passed to setContentView or to an inflater.
     */
    public static final class LayoutRes {
        private LayoutRes() {
        }

        /**
         * Each activity_* id names a whole screen layout, while the other ids are layouts for
         * items, dialogs or empty views.
         */
        public static final int activity_details = R.layout.activity_details;
        public static final int activity_greetings = R.layout.activity_greetings;
        public static final int activity_trash = R.layout.activity_trash;
        /**
         * activity_trash and activity_vm_trash are two different layouts with separate ids.
         */
        public static final int activity_vm_trash = R.layout.activity_vm_trash;
        public static final int activity_voicemail_greetings = R.layout.activity_voicemail_greetings;
        public static final int empty_trash_view = R.layout.empty_trash_view;
        /**
         * number_chooser_dialog and trash_list_item are smaller layouts inflated into a dialog or
         * a list row rather than set as a screen.
         */
        public static final int number_chooser_dialog = R.layout.number_chooser_dialog;
        public static final int trash_list_item = R.layout.trash_list_item;
    }

    /**
     * MenuRes holds menu resource ids for inflating option and popup menus; the ids of the items
     * inside them are in IdRes.
     */
    public static final class MenuRes {
        private MenuRes() {
        }

        /**
         * greetings_menu and spoken_name_options are separate menu resources, each inflated on its
         * own.
         */
        public static final int greetings_menu = R.menu.greetings_menu;
        public static final int inbox_item_popup = R.menu.inbox_item_popup;
        public static final int menu_details_activity = R.menu.menu_details_activity;
        public static final int menu_save = R.menu.menu_save;
        public static final int spoken_name_options = R.menu.spoken_name_options;
        /**
         * trash_item_menu and inbox_item_popup are separate menus, so the item actions for trash
         * and inbox can differ.
         */
        public static final int trash_item_menu = R.menu.trash_item_menu;
    }

    /**
     * ColorRes ids give a color resource, not a color value, and need resolving through a Context.
     */
    public static final class ColorRes {
        private ColorRes() {
        }

        /**
         * The row background and row highlight colors are separate resources, so each can be
         * themed on its own.
         */
        public static final int selected_row_background = R.color.selected_row_background;
        public static final int selected_row_highlight = R.color.selected_row_highlight;
    }

    /**
     * StyleRes holds style ids, which are passed where a theme or style id is expected.
     */
    public static final class StyleRes {
        private StyleRes() {
        }

        /**
         * toolbar_popup is the only style id listed here.
         */
        public static final int toolbar_popup = R.style.toolbar_popup;
    }
}
