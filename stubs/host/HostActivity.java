// Stand-in for the Flutter engine's activity: it makes the engine in onCreate and lets the app configure it.
package host;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import engine.Engine;

public class HostActivity extends FragmentActivity {
    public HostFragment hostFragment;
    public Engine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new Engine(getInitialRoute());
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(Engine engine) {
    }

    public String getInitialRoute() {
        return "/";
    }
}
