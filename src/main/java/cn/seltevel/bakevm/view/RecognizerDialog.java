package cn.seltevel.bakevm.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shown while the voice button is held: the app is listening.
 */
public class RecognizerDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws IllegalStateException if this runs while the fragment is not
        // attached.
        return new AlertDialog.Builder(requireContext()).setMessage("正在聆听...").create();
    }
}
