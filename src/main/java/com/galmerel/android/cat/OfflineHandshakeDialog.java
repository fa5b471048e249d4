/*
 * Runs an offline Diffie-Hellman exchange typed by hand and stores the resulting key. onCreate
 * builds the group from string resources, generates a fresh key pair and shows our public value as
 * decimal text. The user types the other side's public value split across two numeric fields, and
 * OK stays disabled until both parse. submitHandshake joins the digits, range-checks the peer
 * value and the agreed secret, derives a 32-byte key with deriveKey, inserts it into KeyStore and
 * reports through the SaveKeyDialog result path. The private key lives only in this dialog
 * instance, so each created dialog has its own key pair.
 */
package com.galmerel.android.cat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;

import org.spongycastle.crypto.agreement.DHBasicAgreement;
import org.spongycastle.crypto.generators.DHKeyPairGenerator;
import org.spongycastle.crypto.params.DHKeyGenerationParameters;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.DHPrivateKeyParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;

public class OfflineHandshakeDialog extends SaveKeyDialog implements TextWatcher, View.OnClickListener
{
    EditText firstInput;
    EditText secondInput;
    private View okButton;
    
    /**
     * Cached by getDhParameters; stays null until the resources parse successfully.
     */
    DHParameters dhParams = null;
    /**
     * Set in onCreate, and submitHandshake and deriveKey read these, so they only work after the
     * dialog has been created.
     */
    DHPrivateKeyParameters privateKey = null;
    DHPublicKeyParameters publicKey = null;
    
    public OfflineHandshakeDialog(Context context, DialogResultListener listener)
    {
        super(context, listener);
    }
    
    /**
     * True only for non-empty trimmed text with no leading sign that Long.parseLong accepts. For
     * example "007" passes, while "+5", "12a" and "" fail, so each field holds the digits of a
     * non-negative long.
     */
    static boolean isNumericText(EditText t)
    {
        boolean ret = false;
        String value = t.getEditableText().toString().trim();
        if (value.length() == 0 || value.charAt(0) == '+' ||
            value.charAt(0) == '-')
            return false;
        try
        {
            Long.parseLong(value);
            ret = true;
        }
        catch (NumberFormatException e)
        {
        }
        return ret;
    }
    
    /**
     * Builds the key as MD5(agreed + p1) followed by MD5(agreed + our public Y as decimal UTF-8),
     * giving 16 + 16 = 32 bytes. p1 is the peer's digit string as typed. Returns null if MD5 or
     * UTF-8 is unavailable.
     */
    private byte [] deriveKey(byte [] agreed, String p1)
    {
        byte [] ka;
        try
        {
            byte [] p2 = publicKey.getY().toString().getBytes("utf-8");
            MessageDigest firstDigest = MessageDigest.getInstance("MD5");
            MessageDigest secondDigest = MessageDigest.getInstance("MD5");
            firstDigest.update(agreed);
            firstDigest.update(p1.getBytes("utf-8"));
            byte [] k1 = firstDigest.digest();
            secondDigest.update(agreed);
            secondDigest.update(p2);
            byte [] k2 = secondDigest.digest();
            // k1 length should equal k2
            ka = new byte[k1.length + k2.length];
            for (int i = 0; i < k1.length; ++i)
                ka[i] = k1[i];
            for (int i = 0; i < k2.length; ++i)
                ka[k1.length + i] = k2[i];
            return ka;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("OfflineHandshakeDlg", "cannot generate key when offline agreement.", e);
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("OfflineHandshakeDlg", "cannot encode string as UTF-8.", e);
        }
        return null;
    }
    
    boolean isInputValid()
    {
        return isNumericText(firstInput) && isNumericText(secondInput);
    }
    
    @Override
    public void afterTextChanged(Editable edit)
    {
        // Runs after every edit in either field, so OK is enabled exactly when both fields are
        // numeric.
        boolean valid = isInputValid();
        okButton.setClickable(valid);
        okButton.setEnabled(valid);
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after)
    {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
    
    /**
     * Parses p and g from decimal string resources once and caches them; ka_size minus one is
     * passed as the private value length in bits. On a parse failure it logs and returns null,
     * leaving the cache empty so the next call tries again.
     */
    DHParameters getDhParameters()
    {
        if (dhParams != null)
            return dhParams;
        Context context = getContext();
        Resources r = context.getResources();
        try
        {
            String g = r.getString(R.string.ka_g);
            String p = r.getString(R.string.ka_p);
            int l = r.getInteger(R.integer.ka_size);
            dhParams = new DHParameters(new BigInteger(p), new BigInteger(g),
                    null, l - 1);
        }
        catch (NumberFormatException e)
        {
            Log.e("OfflineHandshakeDlg", "cannot parse resource string to integer.", e);
        }
        return dhParams;
    }
    
    void submitHandshake()
    {
        // The two fields are concatenated, not added: "123" and "456" give 123456.
        String otherPartDigits = firstInput.getEditableText().toString().trim();
        otherPartDigits += secondInput.getEditableText().toString().trim();
        
        BigInteger otherPartY = new BigInteger(otherPartDigits);
        DHParameters params = getDhParameters();
        
        // Both the peer value and the agreed value must lie strictly between 1 and p-1, so 0, 1,
        // p-1 and anything larger are rejected. On rejection the dialog calls reportResult without
        // markSaved and closes.
        BigInteger pMinusOne = params.getP().subtract(BigInteger.ONE);
        if (otherPartY.compareTo(BigInteger.ONE) <= 0 || otherPartY.compareTo(pMinusOne) >= 0)
        {
            Log.e("OfflineHandshakeDlg", "other part public value is out of range.");
            reportResult();
            dismiss();
            return;
        }
        
        DHBasicAgreement agreement = new DHBasicAgreement();
        agreement.init(privateKey);
        
        DHPublicKeyParameters otherPartPublicKey = new DHPublicKeyParameters(otherPartY, params);
        // Computes peerY raised to our private exponent mod p, using the private key from
        // onCreate.
        BigInteger agreed = agreement.calculateAgreement(otherPartPublicKey);
        if (agreed.compareTo(BigInteger.ONE) <= 0 || agreed.compareTo(pMinusOne) >= 0)
        {
            Log.e("OfflineHandshakeDlg", "agreed value is out of range.");
            reportResult();
            dismiss();
            return;
        }
        // toByteArray gives big-endian two's-complement bytes, so a leading zero byte appears when
        // the top bit is set, and these exact bytes feed both digests.
        byte [] agreedBin = agreed.toByteArray();
        
        byte [] ka = deriveKey(agreedBin, otherPartDigits);
        
        KeyStore keyStore = new KeyStore(getContext());
        // The key is inserted with a null first argument; an id of -1 is treated as failure, and
        // then reportResult runs without markSaved.
        long id = keyStore.insertKey(null, ka);
        if (id != -1)
            markSaved(id, null);
        reportResult();
        dismiss();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_handshake_dialog);
        setTitle(R.string.new_key_method_dlg_title);
        firstInput = (EditText) findViewById(R.id.first_input);
        secondInput = (EditText) findViewById(R.id.second_input);
        firstInput.addTextChangedListener(this);
        secondInput.addTextChangedListener(this);
        okButton = findViewById(android.R.id.button1);
        okButton.setOnClickListener(this);
        // OK starts disabled, and afterTextChanged enables it once both fields are numeric.
        okButton.setClickable(false);
        okButton.setEnabled(false);

        // our key pair; the other side needs our public value to answer
        DHKeyPairGenerator generator = new DHKeyPairGenerator();
        generator.init(new DHKeyGenerationParameters(new SecureRandom(), getDhParameters()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        privateKey = (DHPrivateKeyParameters) pair.getPrivate();
        publicKey = (DHPublicKeyParameters) pair.getPublic();
        ((TextView) findViewById(R.id.own_public_value)).setText(publicKey.getY().toString());
    }

    @Override
    public void onClick(View v)
    {
        if (okButton.getId() != v.getId())
            return;
        // Validity is checked again at click time; if it no longer holds, OK is disabled instead
        // of submitting.
        boolean valid = isInputValid();
        if (valid)
            submitHandshake();
        else
        {
            okButton.setClickable(valid);
            okButton.setEnabled(valid);
        }
    }
}
