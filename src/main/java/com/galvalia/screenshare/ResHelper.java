/*
 * Maps named accessor methods onto generated resource ids from the servicesdk R class and keeps no
 * state of its own. Text getters depend on the static ServiceApplication.instance and its mApp
 * being set before the first call. The int getters touch no runtime object, so they work at any
 * time. Two setup-wizard getters pass a caller-supplied value as a format argument. Every other
 * text getter passes none, so placeholders in those resources come back as written.
 */
package com.galvalia.screenshare;

import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.servicesdk.R;

/**
 * Central lookup for the ids in the servicesdk R class. The String getters resolve text through
 * ServiceApplication.instance.mApp at each call, while the int getters only return compile-time
 * ids. All ids come from com.galvalia.screenshare.servicesdk.R, so every resource named here
 * must be declared where that R class is generated.
 */
public class ResHelper {
    public static String getStringServiceName(){
        // Reads ServiceApplication.instance and then its mApp field at call time. If either is
        // still null, this throws NullPointerException, and that precondition holds for every
        // String getter in this class.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_app_name);
    }
    
    public static String getStringServiceFailed(){
        // Resources.getString throws Resources.NotFoundException when the id cannot be resolved
        // for the current configuration, so a missing value fails here with an exception rather
        // than returning null or an empty string.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_failed);
    }
    
    public static String getStringServiceAlwaysConnected(){
        // The text is fetched fresh on each call and never stored here, so a caller that keeps the
        // returned String holds a snapshot of the language in effect at that moment.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_alwaysconnected);
    }
    
    public static String getStringServiceVersionNotMatch(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_version_not_match);
    }
    
    public static String getStringServiceBluetooth(){
        // The Bluetooth and Wifi labels are two independent resources, so changing the wording of
        // one leaves the other untouched.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_bluetooth);
    }
    
    public static String getStringServiceWifi(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_wifi);
    }
    
    public static String getStringServiceNotifyNotConnected(){
        // NotifyNotConnected reads ss_service_notify_no_connect and NotifyConnected reads
        // ss_service_notify_connect, so search by the resource name, not the getter name, when
        // editing these texts.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_notify_no_connect);
    }
    
    public static String getStringServiceNotifyConnecting(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_notify_connecting);
    }
    
    public static String getStringServiceNotifyConnected(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_notify_connect);
    }
    
    /**
     * Each ConnectionStatus getter reads its own resource, separate from the DeviceStatus
     * resources further down, so the two sets of wording can differ.
     */
    public static String getStringServiceConnectionStatusNotConnected(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_connection_status_not_connected);
    }
    
    /**
     * No format argument is passed, so any name shown after this text must be appended by the
     * caller, and a placeholder in this resource would be returned unfilled.
     */
    public static String getStringServiceConnectionStatusConnectingTo(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_connection_status_connecting_to);
    }
    
    public static String getStringServiceConnectionStatusConnectedTo(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_connection_status_connected_to);
    }
    
    public static String getStringServiceConnectionStatusConnectedToIdle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_connection_status_connected_to_idle);
    }
    
    /**
     * The NotConnectedReason getters are independent lookups, and nothing here ties a reason to a
     * connection state, so the caller decides which one applies.
     */
    public static String getStringServiceNotConnectedReasonServiceOff(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_nc_reason_service_off);
    }
    
    /**
     * Reads ss_service_nc_reason_network_turn_off, a resource name that differs from the getter's
     * NetworkOff.
     */
    public static String getStringServiceNotConnectedReasonNetworkOff(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_nc_reason_network_turn_off);
    }
    
    public static String getStringServiceNotConnectedReasonNoPairedDevice(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_nc_reason_no_paired_device);
    }
    
    public static String getStringServiceNotConnectedReasonNoDeviceFound(){
        // Reads ss_service_nc_reason_no_device, which is a different resource from
        // ss_service_no_device_found, returned by getStringServiceNoDeviceFound.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_nc_reason_no_device);
    }
    
    public static String getStringServiceNotConnectedReasonNotConnected(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_nc_reason_not_connected);
    }
    
    public static String getStringServiceNotConnectedReasonWifiNotConnected(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_nc_reason_wifi_not_connected);
    }
    
    /**
     * Set up wizard related resources.
     */
    public static String getStringServiceSetupWizardConnectFailed(){
        // Reads ss_service_setupwizard_connect_failed, which is separate from the resources behind
        // getStringServiceConnectFailedTitle and getStringServiceConnectFailedContent.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_connect_failed);
    }
    
    public static String getStringServiceSetupWizardPhone(){
        // The phone and tablet next-step texts are separate resources, and this class does not
        // detect the device type, so the caller must pick the right getter.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_next_phone);
    }
    
    public static String getStringServiceSetupWizardTablet(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_next_tablet);
    }
    
    public static String getStringServiceSetupWizardNext2(String deviceName){
        // Passes deviceName as the only format argument, so getString formats the resource with
        // String.format rules in the current locale. A %1$s placeholder given "Pixel" becomes
        // "Pixel", and a null name prints as the text null. A resource with a second placeholder
        // would throw MissingFormatArgumentException.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_next_2,deviceName);
    }
    
    public static String getStringServiceSetupWizard2desc(String serviceName){
        // Follows the same formatting rule as getStringServiceSetupWizardNext2, with serviceName
        // as the single argument. If the resource has no placeholder, the argument is silently
        // ignored.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_2_desc,serviceName);
    }
    
    /**
     * Desc1 and Desc3 take no arguments, while Desc2 formats a phone value into its text, so a
     * caller building the full step-3 description fetches the three parts separately.
     */
    public static String getStringServiceSetupWizard3phoneDesc1(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_3_phone_desc_1);
    }
    
    public static String getStringServiceSetupWizard3phoneDesc2(String phone){
        // phone goes through getString's format arguments unchanged, so the null and placeholder
        // rules described for getStringServiceSetupWizardNext2 apply here too.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_3_phone_desc_2,phone);
    }
    
    public static String getStringServiceSetupWizard3phoneDesc3(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_3_phone_desc_3);
    }
    
    /**
     * Unlike the phone's second part, the tablet descriptions take no arguments, so no device text
     * is substituted into them.
     */
    public static String getStringServiceSetupWizard3tabletDesc1(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_3_tablet_desc_1);
    }
    
    public static String getStringServiceSetupWizard3tabletDesc2(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_3_tablet_desc_2);
    }
    
    /**
     * The phone and tablet next-step labels for step 3 are separate resources, and choosing
     * between them is left to the caller.
     */
    public static String getStringServiceSetupWizardNext3phone(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_next_3_phone);
    }
    
    public static String getStringServiceSetupWizardNext3tablet(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_next_3_tablet);
    }

    public static String getStringServiceSetupWizardBtEnableFailed(){
        // Reads ss_service_bt_not_enabled_leaving. The airplane-mode variant below is a separate
        // resource, and this class does not check airplane mode, so the caller selects which text
        // to show.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_bt_not_enabled_leaving);
    }
    
    public static String getStringServiceSetupWizardBtEnableFailedAirplane(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_bt_not_enabled_leaving_airplane);
    }
    
    public static String getStringServiceSetupWizardBtSelectDevice(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_bt_select_device);
    }
    
    public static String getStringServiceSetupWizardBtScanning(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_bt_scanning);
    }
    
    public static String getStringServiceSetupWizardBtNoneFound(){
        // Reads ss_service_bt_none_found, which is distinct from both
        // ss_service_nc_reason_no_device and ss_service_no_device_found used elsewhere in this
        // class.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_bt_none_found);
    }

    public static String getStringServiceSetupWizard3connecting(){
        // ss_service_setupwizard_3_connecting is a different resource from ss_service_connecting,
        // returned by getStringServiceConnecting, so wizard wording and main-screen wording can
        // differ.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setupwizard_3_connecting);
    }
    
    public static String getStringServiceConnected(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_connected);
    }
    
    public static String getStringServiceConnecting(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_connecting);
    }
    
    /**
     * Pls connect to your PC/Mobile
     * @return
     */
    public static String getStringServiceSetupDlgTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setup_dialog_title);
    }
    
    /**
     * Make sure the service and wireless is turn on.
     * @return
     */
    public static String getStringServiceSetupDlgContent(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_setup_dialog_content);
    }
    
    public static String getStringServiceStartSearchFailed(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_start_search_failed);
    }
    
    /**
     * Loading...
     * @return
     */
    public static String getStringServiceLoadingTip(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_loading_tip);
    }
    
    public static String getStringServiceFeedbackEmail(){
        // Returns the resource text as it is, and nothing here checks that it is a well-formed
        // address.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_feedback_email);
    }
    
    public static String getStringServiceFeedbackTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_feedback_title);
    }
    
    public static String getStringServiceFeedbackContent(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_feedback_content);
    }
    
    /**
     * Open Email APP Failed
     * @return
     */
    public static String getStringServiceOpenFeedbackFailedTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_open_feedback_email_failed_title);
    }
    
    /**
     * Open feedback email failed.
     * @return
     */
    public static String getStringServiceOpenFeedbackFailedContent(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_open_feedback_email_failed);
    }
    
    /**
     * OK
     * @return
     */
    public static String getStringServiceOk(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_ok);
    }
    
    /**
     * Bluetooth Device List
     * @return
     */
    public static String getStringServiceBtDeviceListTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_device_list_bt_title);
    }
    
    /**
     * WIFI Device List
     * @return
     */
    public static String getStringServiceWifiDeviceListTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_device_list_wifi_title);
    }
    
    public static String getStringServiceSwitchConnectionContent(){
        // The switch-connection content and title are two resources, fetched by separate calls.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_switch_connection_content);
    }
    
    /**
     * Switch Connect Type
     * @return
     */
    public static String getStringServiceSwitchConnectionTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_switch_connection_title);
    }
    
    public static String getStringServiceNotConnectedDisconnectTip(){
        // Reads ss_service_notconnectedDisconnectTip. Several resource names in this group are
        // camelCase and differ from their getter names, so match on the R field when renaming
        // either side.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_notconnectedDisconnectTip);
    }
    
    public static String getStringServiceNotConnectedBtServerDialog(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_not_connect_bt_server_dialog);
    }
    
    public static String getStringServiceNotConnectedDialogTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_notconnectedDialogTitle);
    }
    
    public static String getStringServiceCanNotConnectToOtherDevice(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_can_not_connect_to_other_device);
    }
    
    public static String getStringServiceNotConnectedDlgMessage(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_notconnectedDialogMessage);
    }
    
    public static String getStringServiceConnectionRequestTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_connection_request_title);
    }
    
    public static String getStringServiceCancle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_cancel);
    }
    
    public static String getStringServiceAuthDlgMessage(){
        // The auth dialog message and title read ss_service_authDialogMessage and
        // ss_service_authDialogTitle, both camelCase names in the R class.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_authDialogMessage);
    }
    
    public static String getStringServiceAuthDlgTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_authDialogTitle);
    }
    
    public static String getStringServiceStop(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_stop);
    }
    
    public static String getStringServiceConnectedDlgMessage(){
        // Reads ss_service_connectedDialogMessage, plain text that is separate from the array id
        // returned by getArrayServiceConnectedItem.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_connectedDialogMessage);
    }
    
    public static String getStringServiceRememberedDlgMessage(){
        // Reads ss_service_rememberedDialogMessage, plain text that is separate from the array id
        // returned by getArrayServiceRememberedItem.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_rememberedDialogMessage);
    }
    
    /**
     * Unable to connect
     * @return
     */
    public static String getStringServiceConnectFailedTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_connect_failed_title);
    }
    
    /**
     * Unable to connect with your phone/tablet. Make sure Bluetooth is turned on.
     * @return
     */
    public static String getStringServiceConnectFailedContent(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_connect_failed_content);
    }
    /**
     * Yes
     * @return
     */
    public static String getStringServiceYes(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_yes);
    }
    
    /**
     * No
     * @return
     */
    public static String getStringServiceNo(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_no);
    }
    
    /**
     * Quick Start Guide
     * @return
     */
    public static String getStringServiceQsg(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_qsg);
    }
    
    /**
     * Frequently Asked Questions
     * @return
     */
    public static String getStringServiceFaq(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_faq);
    }
    
    /**
     * Feedback
     * @return
     */
    public static String getStringServiceFeedback(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_feedback);
    }
    
    /**
     * About
     * @return
     */
    public static String getStringServiceAbout(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_about);
    }
    
    public static String getStringServiceAboutContentTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_about_content_title);
    }
    
    /**
     * Wireless Network
     * @return
     */
    public static String getStringServiceWirelessNetwork(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_wireless_network);
    }
    
    /**
     * Hotspot Settings
     * @return
     */
    public static String getStringServiceHotspotSetting(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_hotspot_setting);
    }
    
    /**
     * Switching to other wireless network type
     * @return
     */
    public static String getStringServiceSwitchingNetworkTip(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_switching_network_tip);
    }
    
    /**
     * Open WIFI and try again!
     * @return
     */
    public static String getStringServiceOpenWifiTip(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_open_wifi_tip);
    }
    
    /**
     * WIFI not connected
     * @return
     */
    public static String getStringServiceWifiNotConnected(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_wifi_not_connected);
    }
    
    /**
     * This phone/tablet does not have "Google Play". Please download {appname} first.
     * @return
     */
    public static String getStringServiceHasNotGooglePlay(){
        // getString is called without format arguments, so an app-name placeholder in this
        // resource is returned literally rather than filled in.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_has_not_googleplay);
    }
    
    /**
     * No device found
     * @return
     */
    public static String getStringServiceNoDeviceFound(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_no_device_found);
    }
    
    public static String getStringServiceNeedDownloadScreenshareTitle(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_need_download_screenshare_title);
    }
    
    public static String getStringServiceNeedDownloadScreenshareContent(){
        // The title and content of the download prompt are separate resources, so a caller needs
        // both calls to build the full prompt.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_need_download_screenshare_content);
    }
    
    public static String getStringServiceDeviceStatusNotConnected(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_device_status_not_connected);
    }
    
    public static String getStringServiceDeviceStatusConnecting(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_device_status_connecting);
    }
    
    public static String getStringServiceDeviceStatusConnected(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_device_status_connected);
    }
    
    public static String getStringServiceDeviceStatusRememberedWith(){
        // RememberedWith and RememberedWithout are two separate resources, and this class does not
        // decide which one applies to a device.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_device_status_remembered_with);
    }
    
    public static String getStringServiceDeviceStatusRememberedWithout(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_device_status_remembered_without);
    }

    public static int getDrawableServiceNotificationIcon(){
        // This getter and the other int getters return the generated id without any Resources
        // lookup, so they do not need ServiceApplication to be set. Turning the id into an image
        // or icon is left to the caller.
        return R.drawable.ss_service_app_notification_icon;
    }
    public static int getDrawableServiceDisconnectedIcon(){
        return R.drawable.ss_service_disconnected_icon;
    }
    public static int getDrawableServiceConnectingIcon(){
        // Returns ss_service_titlebar_connecting, and the connected icon below returns
        // ss_service_connected_yes; both resource names differ from their getter names.
        return R.drawable.ss_service_titlebar_connecting;
    }
    public static int getDrawableServiceConnectedIcon(){
        return  R.drawable.ss_service_connected_yes;
    }
    
    public static int getDrawableServiceSlipOnIcon(){
        // This id is separate from the off drawable below, and nothing here tracks which of the
        // two is current.
        return R.drawable.ss_service_slip_on;
    }
    public static int getDrawableServiceSlipOffIcon(){
        return R.drawable.ss_service_slip_off;
    }
    
    public static int getIdServiceLogo(){
        // Returns the view id ss_service_new_ui, whose name differs from the getter's Logo.
        // findViewById with it returns null on a view tree that lacks that id.
        return R.id.ss_service_new_ui;
    }
    public static int getIdServiceHelpinfobtn(){
        return R.id.ss_service_helpinfobtn;
    }
    public static int getIdServiceSearchdevicebtn(){
        return R.id.ss_service_searchdevicebtn;
    }
    
    public static int getIdServiceWirelessNetwrokMore(){
        // Returns ss_service_wireless_netwrok_more, the same value that
        // getIdServiceWirelessNetworkMore returns, so both getters find the same view.
        return R.id.ss_service_wireless_netwrok_more;
    }
    public static int getIdServiceStatus(){
        return R.id.ss_service_service_status;
    }
    public static int getIdServiceDeviceName(){
        return R.id.ss_service_device_name;
    }
    public static int getIdServiceConnectionStatus(){
        return R.id.ss_service_connection_status;
    }
    public static int getIdServiceConnectionStatusReason(){
        return R.id.ss_service_connection_status_reason;
    }
    public static int getIdServiceWirelessType(){
        return R.id.ss_service_wireless_type;
    }
    public static int getIdServiceList(){
        return R.id.ss_service_list;
    }
    public static int getIdServiceListNoDevice(){
        return R.id.ss_service_list_no_device;
    }
    public static int getIdServiceScanning(){
        // Returns ss_service_iv_scanning, while the scan layout id comes from
        // getIdServiceScanLayout.
        return R.id.ss_service_iv_scanning;
    }
    public static int getIdServiceScanLayout(){
        return R.id.ss_service_scanlayout;
    }
    public static int getIdServiceWirelessNetworkMore(){
        // Returns the same value as getIdServiceWirelessNetwrokMore, so callers using either name
        // find the same view.
        return R.id.ss_service_wireless_netwrok_more;
    }
    public static int getIdServiceDevicelisttitle(){
        return R.id.ss_service_devicelisttitle;
    }
    public static int getIdServiceNoDeviceFound(){
        // This view id shares its name with the string read by getStringServiceNoDeviceFound, but
        // R.id and R.string are separate nested classes, so the two int values are unrelated.
        return R.id.ss_service_no_device_found;
    }
    public static int getIdServicePairedName(){
        return R.id.ss_service_paired_name;
    }
    public static int getIdServicePairedStatus(){
        return R.id.ss_service_paired_status;
    }
    public static int getIdServiceHelpOptionsTitle(){
        return R.id.ss_service_help_options_title;
    }
    public static int getIdServiceOptionsList(){
        return R.id.ss_service_options_list;
    }
    public static int getIdServiceAboutDlg(){
        return R.id.ss_service_about_dialog;
    }

    public static int getIdServiceAboutOk(){
        return R.id.ss_service_about_ok;
    }
     public static int getIdServiceCopyright(){
        return R.id.ss_service_copyright;
    }
     
     public static int getIdServiceWirelessDlg(){
         // Returns ss_service_id_wireless_dlg. The device-list dialog below uses
         // ss_service_id_devicelist_dlg, and both resource names carry an extra id_ segment that
         // the getter names lack.
         return R.id.ss_service_id_wireless_dlg;
     }
     public static int getIdServiceDeviceListDlg(){
         return R.id.ss_service_id_devicelist_dlg;
     }
     public static int getIdServiceHotspotsettingsbtn(){
        return R.id.ss_service_hotspotsettingsbtn;
     }
     public static int getIdServiceHotspotstatus(){
        return R.id.ss_service_hotspotstatus;
     }
     public static int getIdServiceBluetoothselectedbtn() {
        return R.id.ss_service_bluetoothselectedbtn;
     }
     public static int getIdServiceBluetoothsettingsbtn(){
        return R.id.ss_service_bluetoothsettingsbtn;
     }
     public static int getIdServiceWifisettingsbtn(){
        return R.id.ss_service_wifisettingsbtn;
     }
     public static int getIdServiceWifiselectedbtn(){
        return R.id.ss_service_wifiselectedbtn;
     }
     public static int getIdServiceBtstatus(){
        return R.id.ss_service_btstatus;
     }
     public static int getIdServiceWfstatus(){
        return R.id.ss_service_wfstatus;
     }
     public static int getIdServiceHotspotSwitch(){
        // Returns ss_service_hotpsot_switch, a resource name that differs from the getter's
        // HotspotSwitch, so search by the resource name when editing the layout.
        return R.id.ss_service_hotpsot_switch;
     }
     public static int getIdServiceHotspotSwitchShadow(){
         // The shadow view has its own id, ss_service_hotpsot_switch_shadow, separate from the
         // switch's id.
         return R.id.ss_service_hotpsot_switch_shadow;
     }
     public static int getIdServiceMyDialogTitle(){
         return R.id.ss_service_myDialogTitle;
     }
     public static int getIdServiceMyDialogTitleLine(){
         return R.id.ss_service_myDialogTitleLine;
     }

     /**
      * Set up wizard related ids
      * @return
      */
     public static int getIdServiceSetupAlertDlg(){
         return R.id.ss_service_setup_alert_dialog;
     }
     public static int getIdServiceAlertContentText(){
         return R.id.ss_service_alert_content_text;
     }
     public static int getIdServiceNeverShow(){
         return R.id.ss_service_never_show;
     }
     public static int getIdServiceNeverShowArea(){
         // The never-show area has an id distinct from the never-show control's, so looking up one
         // does not return the other.
         return R.id.ss_service_never_show_area;
     }
     public static int getIdServiceAlertOk(){
         return R.id.ss_service_alert_ok;
     }
     public static int getIdServiceDownloadAlertDlg(){
         // The download alert dialog and its Yes and No buttons use ids separate from the setup
         // alert's OK id above.
         return R.id.ss_service_download_alert_dialog;
     }
     public static int getIdServiceAlertYes(){
         return R.id.ss_service_alert_yes;
     }
     public static int getIdServiceAlertNo(){
         return R.id.ss_service_alert_no;
     }
     public static int getIdServiceSetupWizardNextStep(){
         return R.id.ss_service_setupwizard_next;
     }
     public static int getIdServiceSetupWizardCancel(){
         // Returns ss_service_bt_cancel, a resource name that differs from the getter's
         // SetupWizardCancel.
         return R.id.ss_service_bt_cancel;
     }
     
     public static int getIdServiceSetupWizardPairedDevices(){
         return R.id.ss_service_bt_paired_devices;
     }
     
     public static int getIdServiceSetupWizardNewDevices(){
         return R.id.ss_service_bt_new_devices;
     }
     
     public static int getIdServiceSetupWizard2desc(){
         return R.id.ss_service_setupwizard_2_desc;
     }
     
     public static int getIdServiceSetupWizard2image1(){
         // The four step-2 image ids are separate R fields, not an indexed sequence, so code
         // cannot compute image n from a number and must call each getter.
         return R.id.ss_service_setupwizard_2_image_1;
     }
     
     public static int getIdServiceSetupWizard2image2(){
         return R.id.ss_service_setupwizard_2_image_2;
     }
     
     public static int getIdServiceSetupWizard2image3(){
         return R.id.ss_service_setupwizard_2_image_3;
     }
     
     public static int getIdServiceSetupWizard2image4(){
         return R.id.ss_service_setupwizard_2_image_4;
     }
     
     public static int getIdServiceSetupWizard3desc1(){
         return R.id.ss_service_setupwizard_3_desc_1;
     }
     
     public static int getIdServiceSetupWizard3desc2(){
         return R.id.ss_service_setupwizard_3_desc_2;
     }

     /**
      * Use to switch Paired/New string when there are no paired devices.
      * @return
      */
     public static int getIdServiceSetupWizardDeviceListPariedTitle(){
         return R.id.ss_service_bt_title_paired_devices;
     }
     
     public static int getIdServiceSetupWizardDeviceListNewTitle(){
         // This is the counterpart title id for new devices; the paired title above and this one
         // are separate views.
         return R.id.ss_service_bt_title_new_devices;
     }

     /**
      * Find My Phone/Tablet
      * @return
      */
     public static int getIdServiceSetupWizardDeviceListFindMyPhone(){
         return R.id.ss_service_bt_find_my_phone;
     }
    

    public static int getDrawableServiceBtnOnDefault(){
        // Although it sits among the layout getters, this returns a drawable id, again without any
        // resource lookup.
        return R.drawable.ss_service_btn_on_default;
    }
    /**
     * Layout for service start up.
     * @return
     */
    public static int getLayoutServiceNoDeviceFound(){
        // Returns a layout id for LayoutInflater.inflate or setContentView, so an id with no
        // matching layout fails there with Resources.NotFoundException, not here.
        return R.layout.ss_service_no_device_found_layout;
    }
    
    public static int getLayoutServicePaired(){
        return R.layout.ss_service_paired;
    }
    
    public static int getLayoutServiceHelpInfoDlg(){
        return R.layout.ss_service_help_info_dialog;
    }
    
    public static int getLayoutServiceHelpOptions(){
        return R.layout.ss_service_help_options;
    }
    public static int getLayoutServiceAbout(){
        return R.layout.ss_service_about;
    }
    public static int getLayoutServiceWirelessDlg(){
        return R.layout.ss_service_wireless_dialog;
    }
    public static int getLayoutServiceWirelessDlgClient(){
        // The wireless dialog has a client variant with its own layout id, and choosing between
        // the two is left to the caller.
        return R.layout.ss_service_wireless_dialog_client;
    }
    public static int getLayoutServiceAlertDlg(){
        return R.layout.ss_service_alert_dlg;
    }
    public static int getLayoutServiceMain(){
        return R.layout.ss_service_main;
    }
    public static int getLayoutServiceMainLandscape(){
        // The portrait and landscape main layouts are separate ids, and this class does not read
        // the screen orientation, so the caller picks one.
        return R.layout.ss_service_main_landscape;
    }
    public static int getLayoutServiceDownloadAlertDlg(){
        return R.layout.ss_service_download_alert_dlg;
    }
    
    // Set up wizard layouts.
    public static int getLayoutServiceSetupWizard1(){
        // Only steps 1 and 3 have landscape getters here, while steps 2 and 4 each have a single
        // layout getter.
        return R.layout.ss_service_setupwizard_1;
    }
    public static int getLayoutServiceSetupWizard1Landscape(){
        return R.layout.ss_service_setupwizard_1_landscape;
    }
    public static int getLayoutServiceSetupWizard2(){
        return R.layout.ss_service_setupwizard_2;
    }
    public static int getLayoutServiceSetupWizard3(){
        return R.layout.ss_service_setupwizard_3;
    }
    public static int getLayoutServiceSetupWizard3Landscape(){
        return R.layout.ss_service_setupwizard_3_landscape;
    }
    public static int getLayoutServiceSetupWizard4(){
        return R.layout.ss_service_setupwizard_4;
    }
    public static int getLayoutServiceSetupWizardDeviceList(){
        // The device list and device name layouts use names without the setupwizard prefix:
        // ss_service_device_list and ss_service_device_name.
        return R.layout.ss_service_device_list;
    }
    public static int getLayoutServiceSetupWizardDeviceName(){
        // R.layout.ss_service_device_name is unrelated to R.id.ss_service_device_name, returned by
        // getIdServiceDeviceName, because the two nested R classes number their entries
        // independently.
        return R.layout.ss_service_device_name;
    }
    
    public static int getArrayServiceConnectedItem(){
        // Returns an array resource id, not the items. The caller must resolve it, for example
        // with getResources().getStringArray or getTextArray, which needs mApp just like the
        // String getters.
        return R.array.ss_service_connectedItem;
    }
    public static int getArrayServiceRememberedItem(){
        return R.array.ss_service_rememberedItem;
    }
    
    public static int getStyleServiceFullHeightDialog(){
        // Returns a style id for use where a theme or style resource id is expected, such as a
        // Dialog constructor's theme argument.
        return R.style.ss_service_FullHeightDialog;
    }
    
    /**
     * Notification - {0} might not be working properly.
     * @return
     */
    public static String getStringErrorNotificationTitle(){
        // No format arguments are passed, so the {0} named in the Javadoc comes back exactly as
        // written, and any name must be inserted by the caller.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_listen_error_notification_title);
    }
    
    /**
     * Tap to see more...
     * @return
     */
    public static String getStringErrorNotificationContent(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_listen_error_notification_content);
    }
    
    /**
     * Dialog common - {0} might not be working properly. To resolve this issue, please try ...
     * @return
     */
    public static String getStringErrorDialogTitle(){
        // The same literal-placeholder rule applies as in getStringErrorNotificationTitle, and the
        // dialog title is a separate resource from the notification title.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_listen_error_title);
    }
    
    /**
     * turn on/off Bluetooth on your phone/tablet.
     * @return
     */
    public static String getStringErrorDialogContentRebootBT(){
        // The Bluetooth-restart text and the device-restart text below are separate resources, and
        // nothing here joins them to the dialog title.
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_listen_error_content_reboot_bt);
    }
    
    /**
     * restart your phone/tablet.
     * @return
     */
    public static String getStringErrorDialogContentRebootDevice(){
        return ServiceApplication.instance.mApp.getResources().getString(R.string.ss_service_listen_error_content_reboot_device);
    }
}
