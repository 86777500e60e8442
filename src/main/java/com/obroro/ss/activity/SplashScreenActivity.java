/*
 * Runs the launch screen: it starts one-time migrations of stored metronome data, then uses a
 * stored privacy-consent flag to decide when analytics may start and when to leave for the main
 * screen. If consent is already stored under "isAllowed", analytics is initialised at once and,
 * after a two-second wait on a worker thread, quitAndGoToMainActivity opens either a splash-ad
 * activity or MainActivity. Otherwise an AgreementDialog is shown, and only its OK callback starts
 * that same delayed hand-off. Each migration is guarded by a boolean flag in
 * SharedPreferencesUtils, so once that flag is set to true the migration is skipped on later
 * launches.
 */
package com.obroro.ss.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.fendebex.csjads.CSJSplashActivity;
import com.fendebex.csjads.SpUtil;
import com.fendebex.csjads.TTAdManagerHolder;
import com.fendebex.privacy.AgreementDialog;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.PrivacyPopupDialog;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 闪屏页
 */
public class SplashScreenActivity extends AppCompatActivity {

  /**
   * Holds the "data" preferences file, which stores the consent flag read in onCreate.
   */
  SharedPreferences sharepre;


  /**
   * Dismissed by onPopUpDialogClickListener before it stores the user's choice.
   */
  public PrivacyPopupDialog privacyPopupDialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash_screen);
    QMUIStatusBarHelper.translucent(this);

    // Runs on its own thread, at the same time as the rest of onCreate and the splash delay; its
    // return value is not used here.
    new Thread(new Runnable() {
      @Override
      public void run() {
        SpUtil.getAdFlag(SplashScreenActivity.this);
      }
    }).start();


    // Ask the service to prepare itself (only started directly below Android O)
    Intent sbServiceIntent = new Intent(this, SBService.class);
    sbServiceIntent.setAction("com.fendebex.pulse.ACTION_PREPARE");
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      startService(sbServiceIntent);
    }

    // Remember that another activity has been opened
    SharedPreferences sharedPreferences = getSharedPreferences("MY_PREFS", MODE_PRIVATE);
    sharedPreferences.edit().putBoolean("another_activity_opened", true).apply();

    // The denominator flag is set only after the converted sections are pinned without error, so a
    // failed run is repeated on the next launch.
    if (!SharedPreferencesUtils.getBoolean(this, "songsection_denominators_updated", false)) {
      checkAndConvertDenominatorsIfNeeded();
    }
    // The tone flag is set at the end of the conversion whatever each slot held, so this
    // conversion runs at most once.
    if (!SharedPreferencesUtils.getBoolean(this, "metronome_tones_updated", false)) {
      checkAndConvertMetronomeTonesStoredAsString();
    }

    // Mode 0 is the same as MODE_PRIVATE, so this opens the same "data" file that the consent
    // callbacks write to.
    sharepre = getSharedPreferences("data",0);

    // Analytics is initialised only on a branch where consent has been stored as true.
    if (!sharepre.getBoolean("isAllowed", false)){
      AgreementDialog dialog=new AgreementDialog(SplashScreenActivity.this,"\n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0为给您提供发布服务，我们会申请手机存储权限, 用于数据采集存储和保存照片、图片。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0为了手机在息屏的时候节拍器还能正常运行，" +
              "我们使用了关联自启动的行为。\n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0我们会申请网络权限，包含网络信息(IP地址、GNSS信息、WiFi状态、WiFi参数、WiFi列表、SSID、BSSID、基站信息)," +
              "用于app应用数据更新，用户登陆注册及提交反馈信息，用户唯一性验证和辅助定位。未经用户同意授权，不会进行网络请求操作，请放心使用。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0我们会申请相机权限，用于在本软件中水印拍照功能拍照，未经用户同意授权，不会进行操作，请放心使用。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0我们会申请存储权限，用于在本软件中保存选址。未经用户同意授权，不会进行音频媒体文件扫描获取操作，请放心使用。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0我们会申请位置权限，用于模拟路线，未经用户同意授权，不会进行媒体文件扫描获取操作，请放心使用。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0我们会根据业务场景需要申请系统设备权限收集设备信息、日志信息，其中包括：安卓ID、IMEI、运营商信息，应用列表、移动设备型号、移动设备系统版本、APP版本号、互联网服务提供商、网络状态、IP地址、WIFI列表、SSID、BSSID、MAC地址、IMEI、SIM卡IMSI信息、地理位置。用于统计APP的使用情况、定位错误问题和不断提供APP稳定性、安全性。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0我们会努力采取各种安全技术保护您的个人信息，未经您的同意，我们不会从第三方获取、共享或对外提供您的信息。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0您可以访问、更正、删除您的个人信息，我们也提供注销、投诉、建议方式。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0集成友盟+SDK(com.umeng.sdk)，用于更快速解决程序bug、优化热点功能、用户唯一标识、新增和分布统计，在您同意隐私政策后方可生效。该SDK在使用过程或者后台时，会采集设备信息（IMEI/MAC/Android ID/IDFA/OAID/OpenUDID/GUID/SIM卡IMSI/ICCID）、位置信息、网络信息。采集目的：基于设备信息用于生成脱敏的终端用户设备唯一性标识，以确保提供 SDK 服务；位置信息：基于粗略位置用于区域维度的应用分析，提供开发者区域统计和报表展示，以便开发者分析并优化其移动应用程序功能和体验，同时矫正用户的地域分布，提升报表数据准确性。统计分析服务具备基础的反作弊功能，通过获取用户位置信息及IP地址，剔除作弊设备，同时矫正用户的地域分布数据，提高报表数据的准确性。卸载分析功能:基于应用列表实现应用安装与卸载统计。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0集成穿山甲SDK(com.bvtedance)，用于产品运营策略优化，广告投放及广告监测归因、反作弊和广告定向投放。在您同意隐私政策后方可生效，该SDK在使用过程或者后台时，会涉及采集手机基本信息(如机型、品牌、设备信息、序列号、ANDROID_ID、OAID等)、无线网SSID名称、WiFi路由器MAC地址（BSSID）、IP、MEID、设备的MAC地址、设备标识符（如IMEI、SN、IMSI、ICCID、GAID（仅GMS服务）、MEID、设备序列号build_serial，具体字段因软硬件版本不同而存在差异）、运营商信息、设备时区、sim卡信息、软件列表信息，用于广告投放及广告监测归因、反作弊；传感器(加速度传感器、陀螺仪传感器、线性加速度传感器、磁场传感器、旋转矢量传感器),用于摇一摇、扭一扭等广告投放；位置信息用于 广告投放效果优化的目的，定向投放；详情请在隐私政策查看该SDK的隐私说明。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0集成高德（com.amap）SDK，用于获取位置信息(经纬度、精确位置、粗略位置)以及基于位置的天气信息，在获取到位置和天气后，会停止定位，在您同意隐私政策后方可生效，该SDK在使用过程或者后台时，会返回用户位置信息，并供开发者基于用户的位置信息提供相应服务。位置信息（经纬度、精确位置、粗略位置），用于返回用户位置信息，并供开发者基于用户的位置信息提供相应服务；设备信息（如IP 地址、GNSS信息、WiFi状态、WiFi参数、WiFi列表、SSID、BSSID、基站信息、WiFi信号强度的信息、蓝牙信息、传感器信息（矢量、加速度、压力）、设备信号强度信息、外部存储目录），用于辅助定位，提供更精确的位置信；设备标识信息（IDFA、OAID）、当前应用信息（应用名、应用版本号）、设备参数及系统信息（系统属性、设备型号、操作系统、运营商信息），用于提供定位服务准确性和成功率，追踪、排查、诊断、统计服务中的各类问题；后台定位，用于在后台场景下给应用返回用户的位置信息，请知悉。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0集成腾讯公司的微信SDK,用于用户登录和分享信息以及微信支付，在您同意隐私政策后方可生效，该SDK在使用过程时，可能会涉及使用用户的头像、用户昵称，主要用于本APP的相关用户登录，详情请在隐私政策查看该SDK的隐私说明。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0集成腾讯公司提供的QQ SDK，用于用户登录和分享信息，在您同意隐私政策后方可生效，该SDK在使用过程时，可能会涉及使用用户的头像、用户昵称，会检测是否安装qq，以及申请权限存储相关登录信息，主要用于本APP的相关用户登录，详情请在隐私政策查看该SDK的隐私说明。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0集成腾讯公司提供的MMKV SDK，用于存储用户是否同意隐私协议，以及用户的登录和会员信息，在您同意隐私政策后方可生效，该SDK初始化会涉及创建目录来存储上述信息，存储的用户信息(服务器分配的id、token、手机型号)只会在本地及调用相关功能接口时，作为用户鉴定，防止恶意调用接口使用，不会有其他使用情况，请知悉。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0集成蚂蚁金服公司提供的支付宝SDK，用于用户开通某些功能时，使用支付宝支付，在您同意隐私政策后方可生效，该SDK在使用过程时，会涉及收集 Android ID、OAID、SSID、BSSID；系统设置、系统属性、设备型号、设备品牌、操作系统；IP 地址、网络类型、运营商信息、Wi-Fi 状态、Wi-Fi 参数、Wi-Fi 列表。主要用于实现网络链路的选择和优化，以提升用户体验；保障用户账户和资金安全以及支付服务的安全稳定运行；履行反洗钱、反恐怖融资、反电信网络诈骗等法定义务。详情请在隐私政策查看该SDK的隐私说明。 \n" +
              "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0如您已阅读并同意政策，请点击“同意”，开始使用我们的产品和服务。上述权限以及摄像头、相册、存储空间、 GPS 、位置等敏感权限均不会默认或强制开启收集信息。");
      dialog.setOkClick(new AgreementDialog.OnBtnClickListener() {
        @Override
        public void onOkClick() {
          // commit() writes synchronously, so the flag is on disk before analytics starts and the
          // next launch takes the else branch.
          SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
          editor.putBoolean("isAllowed",true);
          editor.commit();
          // The channel comes from SpUtil.CHANNEL, the same value passed on both consent paths.
          UMConfigure.init(getApplicationContext(),"YOUR_UMENG_APP_KEY",SpUtil.CHANNEL, 0, null);
          MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                // Keeps the splash visible for about two seconds; if the sleep is interrupted, the
                // hand-off happens early rather than being skipped.
                Thread.sleep(2000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              // Called on this worker thread, not on the UI thread.
              quitAndGoToMainActivity();
            }
          }).start();
        }

        @Override
        public void onUnOKClick() {
          // Stores the refusal and does not start the hand-off, so the app stays on the splash
          // layout.
          SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
          editor.putBoolean("isAllowed",false);
          editor.commit();
        }
      });
      dialog.show();
    }else{
      UMConfigure.init(getApplicationContext(),"YOUR_UMENG_APP_KEY",SpUtil.CHANNEL, 0, null);
      MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Thread.sleep(2000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          quitAndGoToMainActivity();
        }
      }).start();
    }

  }

  /**
   * Chooses its action from the clicked view's String tag: "disagree" stores false and ends the
   * process, "agree" stores true and opens MainActivity, and any other tag does nothing.
   */
  View.OnClickListener onPopUpDialogClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String type = (String) v.getTag();
      if (type.equals("disagree")) {
        privacyPopupDialog.dismiss();
        SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
        editor.putBoolean("isAllowed",false);
        editor.commit();
        // Ends the whole process right after the refusal is committed.
        System.exit(0);
      } else if (type.equals("agree")) {
        privacyPopupDialog.dismiss();
        SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
        editor.putBoolean("isAllowed",true);
        editor.commit();
        Intent intent = new Intent();

        // Opens MainActivity directly, with no two-second delay and no splash-ad step.
        intent.setClass(SplashScreenActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        // Analytics starts only after the flag is committed and the activity switch has been
        // requested.
        UMConfigure.init(getApplicationContext(),"YOUR_UMENG_APP_KEY",SpUtil.CHANNEL, 0, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

      }
    }
  };


  private void quitAndGoToMainActivity() {
    // SpUtil.getAd picks the route: true goes through the splash-ad activity, false goes straight
    // to MainActivity.
    if (SpUtil.getAd(SplashScreenActivity.this)) {

      // The ad manager is initialised on both routes before this activity finishes.
      TTAdManagerHolder.init(SplashScreenActivity.this);
      // 跳转到闪屏广告页面
      Intent intent = new Intent(SplashScreenActivity.this, CSJSplashActivity.class);
      // These two extras are passed to CSJSplashActivity as settings for the ad it shows.
      intent.putExtra("splash_rit", "YOUR_SPLASH_AD_SLOT_ID");
      intent.putExtra("is_express", false);
      startActivity(intent);
      finish();

    } else {
      TTAdManagerHolder.init(SplashScreenActivity.this);
      startActivity(new Intent(getApplicationContext(), MainActivity.class));
      // Closing this activity
      finish();
      // The fade animation is set only on the direct route to MainActivity.
      overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

  }



  /**
   * Converts the stored metronome time signature denominator to a supported one if needed.
   */
  private void checkAndConvertDenominatorsIfNeeded() {
    // Loads every SongSection pinned in the local datastore; the callback runs later, and when a
    // query error occurs it does nothing, so the flag stays false.
    ParseQuery.getQuery(SongSection.class).fromLocalDatastore().findInBackground((songSections, e) -> {
      if (e == null) convertDenominatorForStoredSongSectionsIfNeeded(songSections);
    });
    // Runs at once, without waiting for the query above, because it reads only a preference value.
    convertCurrentDenominatorInMetronomeConfigIfNeeded();
  }

  /**
   * Collects only the sections it changes and pins that list in one call. For example, stored
   * denominators 16, 5, 4 and 2 become 8, 4, 4 and 2, so only the first two are re-pinned.
   */
  private void convertDenominatorForStoredSongSectionsIfNeeded(List<SongSection> songSections) {
    final List<SongSection> convertedSongSections = new ArrayList<>();
    for(SongSection songSection : songSections) {
      // The stored value: getDenominator() reads every unsupported denominator as 4.
      int denominator = songSection.getInt(SongSection.DENOMINATOR);
      // Anything above 8 is capped at 8, and the odd values 3, 5 and 7 become 4. All other values,
      // such as 1, 2, 4, 6 and 8, are left unchanged.
      if(denominator > 8) {
        songSection.setDenominator(8);
        convertedSongSections.add(songSection);
      } else if(denominator == 3 || denominator == 5 || denominator == 7) {
        songSection.setDenominator(4);
        convertedSongSections.add(songSection);
      }
    }

    SongSection.pinAllInBackground(convertedSongSections, new SaveCallback() {
      @Override
      public void done(ParseException e) {
        if(e == null) {
          // all fine
          SharedPreferencesUtils.setBoolean(getApplicationContext(), "songsection_denominators_updated", true);
          SbLog.log("convertDenominators", convertedSongSections.size() + " SongSection denominators were saved");
        } else {
          // On failure the flag stays unset, so the same conversion is attempted again on the next
          // launch.
          SbLog.logToCloudNonFatalIssue("convert denominator ParseException: " + e.getMessage());
        }
      }
    });
  }

  private void convertCurrentDenominatorInMetronomeConfigIfNeeded() {
    // Defaults to 4 when nothing is stored, and 4 is left as it is. Applies the same mapping as
    // the section loop: 12 becomes 8, and 7 becomes 4.
    int lastSetTimeSignatureDenominator = SharedPreferencesUtils.getInt(this, "last_set_time_signature_denominator", 4);
    if(lastSetTimeSignatureDenominator > 8) {
      SharedPreferencesUtils.setInt(this, "last_set_time_signature_denominator", 8);
      SbLog.log("convertDenominator", "SongSection denominator (16+) in MetronomeCompose saved");
    } else if(lastSetTimeSignatureDenominator == 3 || lastSetTimeSignatureDenominator == 5 || lastSetTimeSignatureDenominator == 7) {
      SharedPreferencesUtils.setInt(this, "last_set_time_signature_denominator", 4);
      SbLog.log("convertDenominator", "SongSection denominator (16+) in MetronomeCompose saved");
    }
  }

  /**
   * Converts metronome accent tones stored as strings to tone ids.
   */
  private void checkAndConvertMetronomeTonesStoredAsString() {

    // Each of the three accent slots is handled the same way: a non-empty string is turned into a
    // tone id and stored under the "_id_" key, then the old string key is removed. An empty string
    // leaves that slot alone.
    if(SharedPreferencesUtils.getString(this, "metronome_accent_0").length() > 0) {
      SharedPreferencesUtils.setInt(this, "metronome_accent_id_0", RhythmUtilities.getToneIdForString(SharedPreferencesUtils.getString(this, "metronome_accent_0")));
      SharedPreferencesUtils.remove(this, "metronome_accent_0");
    }

    if(SharedPreferencesUtils.getString(this, "metronome_accent_1").length() > 0) {
      SharedPreferencesUtils.setInt(this, "metronome_accent_id_1", RhythmUtilities.getToneIdForString(SharedPreferencesUtils.getString(this, "metronome_accent_1")));
      SharedPreferencesUtils.remove(this, "metronome_accent_1");
    }

    if(SharedPreferencesUtils.getString(this, "metronome_accent_2").length() > 0) {
      SharedPreferencesUtils.setInt(this, "metronome_accent_id_2", RhythmUtilities.getToneIdForString(SharedPreferencesUtils.getString(this, "metronome_accent_2")));
      SharedPreferencesUtils.remove(this, "metronome_accent_2");
    }

    // Set even if no slot held a string, which marks the conversion as done.
    SharedPreferencesUtils.setBoolean(this, "metronome_tones_updated", true);

  }

}
