/*
 * Base fragment that calls CommonHelper.setCultureBySetting on its host activity once that
 * activity has been created.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import mobile.techglobal.trackpro.helpers.CommonHelper;

public class FragmentBase extends Fragment {

    /**
     * Protected and static so subclasses share them; this class does not read them.
     */
    protected static String languageKey = "CURRENT_LANGUAGE";

    protected static String vi = "vi";
    protected static String en = "en";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CommonHelper.setCultureBySetting(this.getActivity());
    }
}
