/*
 * Main game activity that holds back startup until five runtime permissions are granted, then
 * brings up the SDK and the user system. onCreate registers the activity with the Cocos2d-x helper
 * and the application. On Android 6.0+ it then asks for each missing permission one at a time, and
 * onRequestPermissionsResult carries on after each answer. Once every permission is counted as
 * granted, or at once on older versions, gameContinue loads the user system, starts the SDK and
 * fires NATIVE_LOADER_FINISH. A denial shows a dialog whose button ends the process.
 */
package com.ellevo.wyfx.jt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.veltevio.FRBaseActivity;
import com.veltevio.jni.usersystem.UserSystemManager;
import com.veltevio.utils.Constants;
import com.velvonex.sdk.framework.VelvonexSDK;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;

import java.util.Map;
import java.util.TreeMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxNotificationCenter;

public class FanRen extends FRBaseActivity implements Constants {
    private ISDKInterfaces velvonexSDK;
    private Bundle _savedInstanceState;
    /**
     * Permissions counted as granted, from the onCreate scan and from each later result; compared
     * with permissionCount to decide when startup continues.
     */
    private int grantedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so gameContinue, which may run later from a permission result, can hand the
        // original saved state to the SDK.
        _savedInstanceState = savedInstanceState;

        onPauseVisible = true;

        Cocos2dxHelper.setActivity(this);
        Cocos2dxHelper.setAppDelegate(FRApplication.sharedApplication());

        // The application's close sequence finishes this activity, so it must be registered before
        // Back can close the game.
        FRApplication.sharedApplication().setActivity(this);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Log.e("cocos2d-x(java)", "各种权限申请");

            // A TreeMap iterates by permission name, so requests go in alphabetical order of the
            // names, CAMERA first, not in the order of the put calls.
            _permissions = new TreeMap<String, Integer>();
            _permissions.put(Manifest.permission.CAMERA, PER_CAMERA);
            _permissions.put(Manifest.permission.RECORD_AUDIO, PER_RECORD_AUDIO);
            _permissions.put(Manifest.permission.READ_PHONE_STATE, PER_READ_PHONE_STATE);
            _permissions.put(Manifest.permission.READ_EXTERNAL_STORAGE, PER_READ_EXTERNAL_STORAGE);
            _permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PER_WRITE_EXTERNAL_STORAGE);

            // Always 5 here; this is the target grantedCount must reach.
            permissionCount = _permissions.size();

            for( Map.Entry<String, Integer> p : _permissions.entrySet()){
                String key = p.getKey();

                if( checkSelfPermission(key ) != PackageManager.PERMISSION_GRANTED){
                    Log.e("cocos2d-x(java)", "权限申请: " + key);
                    // Only the first missing permission is requested, and onCreate returns; the
                    // rest is handled in onRequestPermissionsResult. For example, if only CAMERA
                    // is missing, it is requested at the first entry with grantedCount still 0.
                    requestPermissions(new String[] { key }, _permissions.get(key));

                    return;
                }else {
                    ++grantedCount;
                }
            }

            if (grantedCount >= permissionCount) {
                gameContinue();
            }

        }else{
            // Below Android 6.0 permissions are granted at install, so startup continues at once.
            gameContinue();
        }
    }

    private void gameContinue(){

        // Null below Android 6.0; once cleared, any later permission result finds no entry and
        // returns early.
        if( _permissions!= null ){
            _permissions.clear();
        }

        // Setting this field turns on the SDK forwarding in the lifecycle methods below.
        velvonexSDK = VelvonexSDK.newInstance();

        try {
            // A failure to load the user system is only printed, and startup still reaches the SDK
            // and the finish event.
            UserSystemManager.sharedInstance().load(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        VelvonexSDK.newInstance().onCreate(_savedInstanceState);

        // Sent last, after the SDK has received onCreate.
        Cocos2dxNotificationCenter.getInstance().dispatchEvent("NATIVE_LOADER_FINISH");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // velvonexSDK stays null until gameContinue runs, so lifecycle calls made earlier are not
        // forwarded.
        if (velvonexSDK != null) {
            velvonexSDK.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (velvonexSDK != null) {
            velvonexSDK.onPause();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (velvonexSDK != null) {
            velvonexSDK.onDestroy();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (velvonexSDK != null) {
            velvonexSDK.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request codes for the permission prompts; the result handler matches on the permission name
     * and uses requestCode only in its log line.
     */
    final int PER_CAMERA                = 90000;
    final int PER_RECORD_AUDIO          = 90001;
    final int PER_READ_PHONE_STATE      = 90002;
    final int PER_READ_EXTERNAL_STORAGE = 90003;
    final int PER_WRITE_EXTERNAL_STORAGE = 90004;

    private TreeMap<String, Integer> _permissions;

    /**
     * Number of permissions at the start; entries removed from _permissions later do not change
     * it.
     */
    private int permissionCount = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){

            // Each request carries one permission, so only the first entry of each array is read;
            // an empty result is ignored.
            if (permissions.length > 0 && grantResults.length > 0) {

                Log.e("cocos2d-x(java)", String.format("权限申请结果: %d %s %d",  requestCode, permissions[0], grantResults[0]));

                // A name no longer in the map, as after gameContinue has cleared it, is ignored.
                if (_permissions.get(permissions[0]) == null) {
                    return;
                }

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ++grantedCount;
                    // Removing the granted permission keeps the loop below from checking it again.
                    _permissions.remove( permissions[0] );
                }else{

                    // Any denial stops startup, and the dialog's only button ends the process.
                    showDialog();
                    return;
                }

                // Looks for the next ungranted entry in name order. Worked case: onCreate
                // requested CAMERA with grantedCount 0; granting it makes 1, the four remaining
                // granted entries bring it to 5, and gameContinue runs.
                for( Map.Entry<String, Integer> p : _permissions.entrySet()){

                    String key = p.getKey();

                    if( checkSelfPermission(key) != PackageManager.PERMISSION_GRANTED ){
                        Log.e("cocos2d-x(java)", "申请下一权限:" + key);

                        requestPermissions(new String[] { key }, _permissions.get(key));

                        return;
                    }else {
                        // A permission that is already granted stays in the map. If a later
                        // request returns here, it is counted again, which can push grantedCount
                        // past permissionCount; the >= test below still passes.
                        ++grantedCount;
                    }
                }

                if(grantedCount >= permissionCount){
                    gameContinue();
                }
            }

        }
    }

    /**
     * Builds a one-button dialog; confirming finishes the activity if it is not already finishing
     * and then kills the process.
     */
    protected void showDialog(){
        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        builder.setMessage("您拒绝了游戏所需权限，无法继续游戏!");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!FanRen.this.isFinishing()){
                            FanRen.this.finish();
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
        builder.create().show();
    }
}
