/*
 * Dialog for composing an outgoing message: recipient, text and two flags. The host activity must
 * implement OnMsgEnteredListener, which onAttach checks. OK reads the views and passes the flags
 * and the trimmed strings to the listener; Cancel just closes the dialog. Values given by SetItems
 * are copied into the views in onStart, but only for a freshly created dialog.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class TxDialogFragment extends DialogFragment {
    /**
     * These defaults fill the views when SetItems is not called.
     */
    private String  toStr  = "CQ";
    private String  msgStr = "";
    private int     iReq   = 0;
    private int     iResend= 0;
    /**
     * True only while a fresh dialog still needs its views filled. onCreateDialog sets it and the
     * first onStart clears it, so later starts leave user edits in place.
     */
    private boolean bFill;

    public interface OnMsgEnteredListener {
        /**
         * iReq and iResend arrive as 0 or 1, and iResend 1 always comes with iReq 1.
         */
        void OnMsgEntered(int iReq, int iResend, String to, String msg);
    }

    OnMsgEnteredListener mListener;

    public TxDialogFragment(){

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a message naming the activity, instead of failing at the
            // first OK click.
            mListener = (OnMsgEnteredListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMsgEnteredListener");
        }
    }

    /**
     * Must be called before the dialog starts, since its first onStart copies these values into the
     * views; a restored dialog keeps what was typed.
     */
    public void SetItems(int flagReq, int flagResend, String to, String msg){
        iReq    =      flagReq;
        iResend = flagResend;
        toStr   = to;
        msgStr  = msg;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null savedInstanceState means the dialog is new; a recreated dialog keeps its restored
        // view state.
        bFill = (savedInstanceState == null);
        // Используем Builder класс для удобного построения диалогов
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Получаем layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Передаем null в вызов диалогового окна, т.к в нём не будет ViewGroup
        View v = inflater.inflate(R.layout.fragment_tx_dialog, null);

        builder.setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText etTo    = (EditText) getDialog().findViewById(R.id.etCorrCallsign);
                        EditText etMsg   = (EditText) getDialog().findViewById(R.id.etTxMessage);
                        CheckBox cbReq   = (CheckBox) getDialog().findViewById(R.id.checkBoxRq);
                        CheckBox cbResend= (CheckBox) getDialog().findViewById(R.id.checkBoxResend);
                        int req    = (cbReq.isChecked())   ?(1):(0);
                        int resend = (cbResend.isChecked())?(1):(0);
                        // Resend implies request: a checked resend box forces req to 1 even when
                        // the request box is unchecked. Both strings are trimmed before they reach
                        // the listener.
                        if(resend != 0) req = 1;
                        // Send the positive button event back to the host activity
                        mListener.OnMsgEntered(req, resend, etTo.getText().toString().trim(), etMsg.getText().toString().trim());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do on cancel
                    }
                });
        // Cancel's empty handler only lets the dialog dismiss itself.
        return builder.create();
    }

    @Override
    public void onStart(){
        super.onStart();
        if(!bFill) return;
        bFill = false;
        // Runs after super.onStart, which shows the dialog, so the inflated views can be found
        // through getDialog().
        EditText etTo    = (EditText) getDialog().findViewById(R.id.etCorrCallsign);
        EditText etMsg   = (EditText) getDialog().findViewById(R.id.etTxMessage);
        CheckBox cbReq   = (CheckBox) getDialog().findViewById(R.id.checkBoxRq);
        CheckBox cbResend= (CheckBox) getDialog().findViewById(R.id.checkBoxResend);
        if(iReq != 0)       cbReq.setChecked(true);          else cbReq.setChecked(false);
        if(iResend != 0)    cbResend.setChecked(true);       else cbResend.setChecked(false);
        etTo.setText(toStr);
        etMsg.setText(msgStr);
    }
}
