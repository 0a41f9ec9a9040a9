/*
 * Asks for a set of runtime permissions for the calling screen and reports whether all of them
 * ended up granted. onCreate takes the list from the "permission_name" extra; without one, it
 * picks a default set from the stored LocationGps flag and the platform version.
 * collectPermissions copies those single fields into an array, then requestMissingPermissions
 * drops the ones already held. It either shows the system request or answers at once. Both reply
 * paths set RESULT_OK with an "AllGrant" extra of "Y" or "N" and then finish the activity.
 */
package net.valdemex.s;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.util.AppUtil;
import app.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionActivity extends AppCompatActivity {

    private DialogHelper dialogs;

    private String firstPermission;
    private String secondPermission;
    private String thirdPermission;
    private String fourthPermission;
    private String[] permissions;
    private int permissionCount;
    private List<String> _RequestPermissions = null;
    private String appMakeTag = "appmake33";
    private ActivityResultContracts.RequestMultiplePermissions permissionContract = new ActivityResultContracts.RequestMultiplePermissions();
    /**
     * Registered in a field initializer, which meets the Activity Result API's rule that launchers
     * exist before the activity is started. The map holds one entry per requested permission. A
     * single false turns the reply into "N", for example CAMERA denied while POST_NOTIFICATIONS is
     * granted.
     */
    private ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(permissionContract, new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result){
            String AllGrant = "Y";
            if(result.containsValue(false)){
                AllGrant = "N";
            }
            Intent data = new Intent();
            data.putExtra("AllGrant", AllGrant);
            setResult(RESULT_OK, data);
            finish();
        }
    });

    /**
     * Copies as many fields as permissionCount names, in order, into a fresh array. A count of 0
     * gives an empty array, which requestMissingPermissions answers with "Y" straight away.
     */
    private void collectPermissions(){

        permissions = new String[permissionCount];

        if(permissionCount == 4){
            permissions[0] = firstPermission;
            permissions[1] = secondPermission;
            permissions[2] = thirdPermission;
            permissions[3] = fourthPermission;
        }else if(permissionCount == 3){
            permissions[0] = firstPermission;
            permissions[1] = secondPermission;
            permissions[2] = thirdPermission;
        }else if(permissionCount == 2){
            permissions[0] = firstPermission;
            permissions[1] = secondPermission;
        }else if(permissionCount == 1){
            permissions[0] = firstPermission;
        }

        requestMissingPermissions();
    }

    private void requestMissingPermissions()
    {
        // Rebuilt on each call, so it holds only this round's missing permissions.
        _RequestPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet held are put in the request.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                _RequestPermissions.add(permission);
            }
        }

        // When everything is already held no system dialog appears, and the same "Y" reply the
        // launcher would give is sent directly.
        if (_RequestPermissions.size() > 0) {
            permissionLauncher.launch(_RequestPermissions.toArray(new String[_RequestPermissions.size()]));
        } else {
            Intent data = new Intent();
            data.putExtra("AllGrant", "Y");
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.permission);

        dialogs = new DialogHelper(PermissionActivity.this);
        Intent intent = this.getIntent();
        // This local array shadows the permissions field, which collectPermissions fills later
        // from the four single fields.
        String[] permissions = intent.getStringArrayExtra("permission_name");
        if(permissions != null){
            permissionCount = permissions.length;
            if(permissionCount == 4){
                firstPermission = permissions[0];
                secondPermission = permissions[1];
                thirdPermission = permissions[2];
                fourthPermission = permissions[3];
            }else if(permissionCount == 3){
                firstPermission = permissions[0];
                secondPermission = permissions[1];
                thirdPermission = permissions[2];
            }else if(permissionCount == 2){
                firstPermission = permissions[0];
                secondPermission = permissions[1];
            }else if(permissionCount == 1){
                firstPermission = permissions[0];
            }
        }else{
            // Defaults used when no list is passed. With LocationGps not "Y" on Android 13 or
            // later, the request is POST_NOTIFICATIONS and CAMERA (count 2). Below Android 13 it
            // is WRITE_EXTERNAL_STORAGE, CAMERA and READ_EXTERNAL_STORAGE (count 3), with CAMERA
            // in second place in both cases.
            String LocationGps = AppUtil.getMyData(this, "LocationGps");
            if("Y".equals(LocationGps)){
                permissionCount = 3;
                firstPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    secondPermission = Manifest.permission.POST_NOTIFICATIONS;
                }else{
                    secondPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
                thirdPermission = Manifest.permission.CAMERA;
            }else{
                permissionCount = 3;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionCount = 2;
                    firstPermission = Manifest.permission.POST_NOTIFICATIONS;
                }else{
                    firstPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    thirdPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                secondPermission = Manifest.permission.CAMERA;
            }
        }

        // Must follow the field assignments above, because collectPermissions reads them.
        collectPermissions();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the launcher's registration when the activity goes away.
        permissionLauncher.unregister();
    }
}
