/*
 * Gathers Context-bound helpers: string session values in the private LoginDetails
 * SharedPreferences file, launching activities by name through reflection, opening a file as a
 * package install, and a one-button alert dialog. setSession and getSession share that file, so a
 * value written by one is read back by the other under the same key.
 */
package com.fenneren.lintascare.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Map;

public class Share {
    private Context context;

    public Share(Context context){
        this.context = context;
    }

    //Set User Session from Variables
    public void setSession(String sessionName, String sessionContent){
        SharedPreferences prefSession = context.getSharedPreferences("LoginDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editsession = prefSession.edit();
        editsession.putString(sessionName,sessionContent);
        // apply writes to disk in the background, but a later getSession in the same process
        // already sees the new value.
        editsession.apply();
    }

    //Get User Details from Session
    public String getSession(String sessionName){
        SharedPreferences prefSession = context.getSharedPreferences("LoginDetails", Context.MODE_PRIVATE);
        // A missing key returns the empty string rather than null.
        return prefSession.getString(sessionName,"");
    }

    //Print ALL User Details from Session
    public void getAllSession(){
        SharedPreferences prefSession = context.getSharedPreferences("LoginDetails", Context.MODE_PRIVATE);
        try{
            // Values are printed in their toString form, whatever type they were stored as.
            Map<String, ?> sess = prefSession.getAll();
            if (!sess.isEmpty()){
                for (Map.Entry<String, ?> entry : sess.entrySet()) {
                    String key = entry.getKey();
                    Object sessVal = entry.getValue();
                    System.out.println("Session: " + key + ": " + sessVal);
                }
            }
        }
        catch(NullPointerException e){
            Log.e("NullPointerException", e.toString());
        }
    }

    //Set Start Activity by Menu
    public void setStartActivity(String activityName) {
        // Remove space for title menu
        activityName = activityName.replace(" ","");
        // The class name is built from the package name, so "New Ticket" becomes the package's
        // NewTicketActivity. Menu titles must match class names once spaces are removed; otherwise
        // the ClassNotFoundException is only logged and nothing starts.
        String strClassName = context.getPackageName() + "." + activityName + "Activity";

        try {
            Class<?> aClass = Class.forName(strClassName);
            Intent intent = new Intent(context, aClass);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            Log.e("ClassNotFoundException", e.toString());
        }
    }

    //Set Start Activity by Menu
    public void setStartActivity(String activityName, int addFlag) {
        // Unlike the other overload, spaces are kept, and setFlags replaces any existing flags
        // with addFlag.
        String strClassName = context.getPackageName() + "." + activityName + "Activity";

        try {
            Class<?> aClass = Class.forName(strClassName);
            Intent intent = new Intent(context, aClass);
            intent.setFlags(addFlag);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            Log.e("ClassNotFoundException", e.toString());
        }
    }

    //Set Install Action
    public void setInstallAction(String fileName){
        Intent install = new Intent(Intent.ACTION_VIEW);
        // The path is wrapped as a file URI and typed as an Android package archive so that the
        // system offers to install it. The new-task flag allows the start from a non-Activity
        // context.
        install.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }

    //Show Alert Dialog
    public void showAlertDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The only button just dismisses the dialog; no result is reported back to the
                // caller.
                dialog.cancel();
            }
        });
        builder.show();
    }

}
