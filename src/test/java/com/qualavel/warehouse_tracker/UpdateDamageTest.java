/*
 * Records damage on an AWB through the damage screen, then checks that the release lookup for the
 * AWB's CDO shows the damage code and a remark built from the damage kind and the typed remark. An
 * empty AWB is refused.
 */
package com.qualavel.warehouse_tracker;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

public class UpdateDamageTest extends AppTest {

    @Test
    public void damageIsRecordedAndShowsOnTheCdo() {
        MenuActivity menu = menu();
        UpdateDamage damage = open(menu, "Damage", UpdateDamage.class);
        Spinner kinds = damage.findViewById(R.id.spnDamage);
        // The spinner is expected to offer exactly two damage kinds once the screen opens.
        assertEquals(2, kinds.getAdapter().getCount());
        ((EditText) damage.findViewById(R.id.edAwb)).setText("12345678901");
        choose(kinds, "Torn wrapping");
        ((EditText) damage.findViewById(R.id.edRemarks)).setText("corner open");
        click(damage, "Update");
        waitToast("Damage recorded for AWB 12345678901");
        idleUntil(() -> text(damage, R.id.edAwb).isEmpty() && text(damage, R.id.edRemarks).isEmpty());

        ReleasePackage release = open(menu, "Release", ReleasePackage.class);
        ((EditText) release.findViewById(R.id.rp_txt_cdono)).setText("CDO-0001");
        enter(release, R.id.rp_txt_awb, "12345678901");
        // The release lookup returns DM2 as the code for Torn wrapping, and the remark as kind,
        // colon and typed text.
        idleUntil(() -> text(release, R.id.edDamageCode).equals("DM2"));
        assertEquals("Torn wrapping: corner open", text(release, R.id.edRemarks));
    }

    @Test
    public void emptyAwbIsRefused() {
        UpdateDamage damage = open(menu(), "Damage", UpdateDamage.class);
        click(damage, "Update");
        waitToast("Please input awb!");
    }
}
