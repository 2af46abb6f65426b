/*
 * Shows a non-cancelable loading dialog with the activity_carga layout on a transparent window as
 * soon as it is constructed; callers keep the dialog through getDialogo and close it by passing it
 * to Ocultar.
 */
package com.syrevia.plantilla;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;

import com.syrevia.test.R;

public class CargaActivity {

    Handler handler = new Handler();
    final Dialog dialogo;

    public CargaActivity(Context context) {

        dialogo = new Dialog(context);
        dialogo.setCancelable(false);
        dialogo.setContentView(R.layout.activity_carga);
        dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogo.show();
    }

    public void Ocultar(Dialog dialog) {
        dialog.dismiss();

    }

    public Dialog getDialogo() {
        return dialogo;
    }
}
