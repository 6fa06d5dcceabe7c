/*
 * A test activity that adds one fragment marked InspectFragment, with the tag "page", when the
 * activity is created, so the library has a fragment page to observe.
 */
package zalridex.example;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import zalridex.log.InspectFragment;

public class ExampleActivity extends FragmentActivity {
    public static class ExampleFragment extends Fragment implements InspectFragment {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commitNow attaches the fragment at once, so it already exists when onCreate returns and
        // follows the activity through its later lifecycle steps.
        getSupportFragmentManager().beginTransaction().add(new ExampleFragment(), "page").commitNow();
    }
}
