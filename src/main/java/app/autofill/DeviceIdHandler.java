/*
 * Answers Flutter method calls for the activity: kind 0 returns a stable device identifier derived
 * from the Android ID, and any other kind passes the call on to MainActivity.handleMethodCall.
 */
package app.autofill;

import android.provider.Settings;

import com.pellarex.e_diary.MainActivity;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.text.Charsets;

public final class DeviceIdHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public DeviceIdHandler(MainActivity activity_param ,int kind_param) {
        this.activity = activity_param;
        this.kind = kind_param;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result reply) throws IOException, NoSuchAlgorithmException {
        switch (this.kind) {
            case 0:
                if (call.method.equals("id")) {
                    // The Android ID is given a fixed prefix and hashed, so the raw ID is never
                    // sent over the channel; a null ID is concatenated as the text null.
                    String androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    String source = "rt-ediary:" + androidId;
                    byte[] hash = digest.digest(source.getBytes(Charsets.UTF_8));
                    // Join the formatted digest bytes without separators
                    StringBuilder builder = new StringBuilder();
                    for (byte b : hash) {
                        // %02x prints each byte as two lowercase hex digits, negative bytes
                        // included (-1 gives ff), so the 32-byte SHA-256 digest yields exactly 64
                        // characters.
                        builder.append(String.format("%02x", b));
                    }
                    String hex = builder.toString();
                    reply.success(hex);
                } else {
                    reply.notImplemented();
                }
                return;
            default:
                MainActivity.handleMethodCall(activity, call, reply);
        }
    }
}
