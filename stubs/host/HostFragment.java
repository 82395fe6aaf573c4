// Stand-in for the Flutter engine's fragment: its delegate says whether the engine came from the host.
package host;

import androidx.fragment.app.Fragment;

public class HostFragment extends Fragment {
    public static final class Delegate {
        public boolean engineFromHost;
    }

    public final Delegate delegate = new Delegate();
}
