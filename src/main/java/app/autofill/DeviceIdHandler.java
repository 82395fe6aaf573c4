package app.autofill;

import android.provider.Settings;

import com.pellarex.e_diary.MainActivity;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import channel.MethodCall;
import channel.MethodHandler;
import channel.ResultSink;
import format.ByteFormatter;
import functions.Formatter;
import reply.MethodReply;
import strings.Charsets;
import util.StringConcat;

/**
 * Kind 0 answers only the "id" method. Every other kind forwards the call to
 * MainActivity.handleMethodCall.
 */
public final class DeviceIdHandler implements MethodHandler {
    public final int kind;
    public final MainActivity activity;

    public DeviceIdHandler(MainActivity activity_param ,int kind_param) {
        this.activity = activity_param;
        this.kind = kind_param;
    }

    @Override
    public final void onMethodCall(MethodCall call, ResultSink reply) throws IOException, NoSuchAlgorithmException {
        switch (this.kind) {
            case 0:
                if (call.method.equals("id")) {
                    String androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // The prefix ties the hash to this app, and only the SHA-256 of it is
                    // returned, not the raw ANDROID_ID. The same ANDROID_ID always yields the same
                    // reply.
                    String source = StringConcat.concat("rt-ediary:", androidId);
                    byte[] hash = digest.digest(source.getBytes(Charsets.UTF_8));
                    // Join the formatted digest bytes without separators
                    Formatter formatter = new ByteFormatter(3);
                    StringBuilder builder = new StringBuilder();
                    // The digest is always 32 bytes.
                    for (byte b : hash) {
                        builder.append((CharSequence) formatter.format(Byte.valueOf(b)));
                    }
                    String hex = builder.toString();
                    ((MethodReply) reply).success(hex);
                } else {
                    ((MethodReply) reply).notImplemented();
                }
                return;
            default:
                MainActivity.handleMethodCall(activity, call, (MethodReply) reply);
        }
    }
}
