/*
 * Keeps one EC key pair for the app in a password-protected PKCS12 file in the app's private
 * storage, and signs data with it. Constructing an instance first derives the store password, then
 * reads the pair from the file, and only if that fails generates a new secp256r1 pair, wraps its
 * public key in a self-signed certificate, saves both and reads them back. The password and the
 * loaded pair live in static fields, so all instances and the static getPublicKey share them.
 * getSignature and getPublicKey need a constructor to have loaded the pair first. Signatures are
 * SHA256withECDSA and are returned as SSignature, the public key as SPublicKey.
 */
package jp.co.seltetix.decimel_basic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.Date;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

class Crypto {
    /**
     * Static and shared by every instance; it both opens the key store file and protects the key
     * entry, so it must be set before loadKeyPair or saveKeyPair runs.
     */
    private static char[] Password;
    private Context context;
    private static final String keyFile="configuration";
    private static final String KeyStoreAlias="Seltetix.Crypto.Key";
    private static final String SignatureAlgorithm="SHA256withECDSA";
    private static final String RDN_O="Seltetix";
    private static final String RDN_CN="Seltetix.Crypto";
    /**
     * Static and assigned only in loadKeyPair, so it holds a pair only after the file has been
     * read back successfully.
     */
    private static KeyPair keyPair=null;
    private static final String TAG="Crypto";



    static {
        // Puts the Bouncy Castle provider first in the provider list so the "SC" lookups below
        // resolve, and so Signature.getInstance without a provider name picks it for
        // SHA256withECDSA.
        Security.insertProviderAt(new BouncyCastleProvider(),1);
    }


    Crypto(Context context){


        this.context=context;
        // The password has to exist before the file is opened, because both load and save use it.
        generatePassword();


        // On first run the file is missing, loadKeyPair returns false, and a fresh pair is
        // generated and stored.
        if (!loadKeyPair()) {
            generateKeyPair();
        }
    }

    /**
     * Derives the password from the install time and package name, so it stays the same across
     * launches of one installation. For example, an install time of 1500000000000 and a package
     * "a.b" give the seed "1500000000000a.b". Its SHA-256 digest has 32 bytes, which become 64
     * lowercase hex characters. Returns false, leaving Password unchanged, if the package lookup
     * or digest fails.
     */
    private boolean generatePassword(){
        boolean ret=false;
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String seed=String.valueOf(packageInfo.firstInstallTime)+context.getPackageName();
            String digest="";

            MessageDigest md=MessageDigest.getInstance("SHA-256");
            md.update(seed.getBytes());
            for(byte b:md.digest()){
                digest+=String.format("%02x",b);
            }
            Password=digest.toCharArray();
            ret=true;
        } catch (PackageManager.NameNotFoundException|NoSuchAlgorithmException  e){
            Log.d(TAG,e.getMessage());
            ret=false;
        }
        return ret;
    }

    /**
     * Logs every registered provider and each of its property entries; a diagnostic only, not
     * called in the code shown.
     */
    private void checkProviders(){
        for(Provider each : Security.getProviders()){
            Log.d(TAG,String.format("Provider: %s    %s",each.getName(),each.getInfo()));
            for(Object o:each.keySet()){
                String key=(String)o;
                Log.d(TAG,String.format("    %s    %s",key,each.getProperty(key)));
            }
        }
    }

    /**
     * Turns each byte into two hex digits and a trailing space, so {0x0a, 0xff} gives "0a ff ".
     * Null or empty input gives "".
     */
    private String bytesToString(byte[] data){
        String ret="";
        if(data!=null){
            for(int i=0;i<data.length;i++){
                ret+=String.format("%02x ",data[i]);
            }
        }
        return ret;
    }

    /**
     * Signs the four bytes "abcd" and logs the R and S parts together with details of the key
     * pair. It does nothing if the pair cannot be loaded.
     */
    private void debug(){
        if(loadKeyPair()){
            Log.d(TAG,"Public:"+keyPair.getPublic());
            Log.d(TAG,"Private:"+keyPair.getPrivate().getAlgorithm());

            Log.d(TAG,"Public:"+bytesToString(keyPair.getPublic().getEncoded()));
            Log.d(TAG,"Private:"+keyPair.getPrivate().getFormat());

            Log.d(TAG,"Public:"+keyPair.getPublic().toString());
            Log.d(TAG,"Private:"+keyPair.getPrivate().getAlgorithm());
            byte[] src=new byte[]{'a','b','c','d'};
            SSignature ret=getSignature(src);
            Log.d(TAG,"R:"+bytesToString(ret.getR()));
            Log.d(TAG,"S:"+bytesToString(ret.getS()));
        }
    }

    /**
     * Deletes only the stored file. The static keyPair stays in memory, so a new pair is made the
     * next time an instance is constructed.
     */
    void removeKey(){
        context.deleteFile(keyFile);
    }

    /**
     * Signs with the static private key and passes the DER-encoded result into SSignature.setDER.
     * It returns null when setDER rejects the bytes. A constructor must have loaded keyPair before
     * this is called.
     */
    public SSignature getSignature(byte[] data){
        byte[] sig=signature(data, keyPair.getPrivate());
        SSignature ret=new SSignature();
        if(!ret.setDER(sig)){
            Log.d(TAG,"Error:getSignature:"+ret.bytesToString(sig));
            ret=null;
        }
        return ret;
    }
    /**
     * Static, so it depends on a Crypto instance having loaded keyPair already. Returns null when
     * SPublicKey.setKey refuses the key.
     */
    public static SPublicKey getPublicKey(){
        SPublicKey ret=new SPublicKey();
        if(!ret.setKey((ECPublicKey)keyPair.getPublic())){
            ret=null;
        }
        return ret;
    }

    /**
     * Returns true only when the new pair was saved. The static keyPair is then filled by reading
     * the file back, not from the generated pair directly.
     */
    private boolean generateKeyPair(){
        boolean ret=false;
        ECGenParameterSpec ecGenSpec=new ECGenParameterSpec("secp256r1");
        // This local shadows the static keyPair, so nothing here assigns the shared field.
        KeyPair keyPair;
        Log.d(TAG,"generateKeyPair");
        KeyPairGenerator keyPairGenerator=null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("ECDSA", "SC");
        }catch (NoSuchProviderException|NoSuchAlgorithmException e){
            Log.d(TAG,e.getMessage());
        }
        if(keyPairGenerator!=null) {
            try {
                keyPairGenerator.initialize(ecGenSpec, new SecureRandom());
                // retry until both public key coordinates fill 32 bytes
                while(true){
                    keyPair=keyPairGenerator.generateKeyPair();
                    ECPublicKey pubKey=(ECPublicKey)keyPair.getPublic();
                    // BigInteger.toByteArray gives the shortest two's-complement form. A 256-bit
                    // coordinate whose top byte is zero comes out as 31 bytes or fewer and is
                    // rejected. One with its top bit set comes out as 33 bytes, because of a sign
                    // byte, and passes.
                    if(pubKey.getW().getAffineX().toByteArray().length>=32&&pubKey.getW().getAffineY().toByteArray().length>=32){
                        break;
                    }
                    Log.d(TAG,"NG Key:"+keyPair.getPublic());
                }

            } catch (InvalidAlgorithmParameterException e) {
                Log.d(TAG,e.getMessage());
                keyPair=null;
            }
            if(keyPair!=null){
                if(saveKeyPair(keyPair)){
                    Log.d(TAG,"Success:saveKey");
                    ret=true;
                }
                // Runs even when saving failed; keyPair then holds whatever the file on disk
                // contains.
                loadKeyPair();
            }
        }
        return ret;
    }

    /**
     * Opens the file with Password, fetches the entry under KeyStoreAlias and takes the public key
     * from the entry's certificate. A missing file, which throws an IOException, any other listed
     * exception, or an entry that is not a private-key entry leaves keyPair unchanged and returns
     * false.
     */
    private boolean loadKeyPair(){
        KeyStore keystore;
        boolean ret=false;
        Log.d(TAG,"loadKeyPair");
        KeyStore.Entry entry;
        try{
            keystore=KeyStore.getInstance("PKCS12","SC");
            try(InputStream inputStream=context.openFileInput(keyFile)){
                keystore.load(inputStream,Password);
            }
            entry=keystore.getEntry(KeyStoreAlias,new KeyStore.PasswordProtection(Password));
            if(entry!=null&&entry instanceof KeyStore.PrivateKeyEntry){
                PublicKey publicKey=((KeyStore.PrivateKeyEntry)entry).getCertificate().getPublicKey();
                PrivateKey privateKey=((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
                keyPair=new KeyPair(publicKey,privateKey);
                ret=true;
            }
        }catch (IOException|NoSuchProviderException|NoSuchAlgorithmException|CertificateException|KeyStoreException|UnrecoverableEntryException e) {
            if(e.getMessage()!=null){
                Log.d(TAG,e.getMessage());
            }
        }

        return ret;
    }

    /**
     * Builds a new key store in memory holding only this pair, then writes it over the file with
     * MODE_PRIVATE. Returns true only after the store has been written and the stream closed.
     */
    private boolean saveKeyPair(KeyPair keypair){
        KeyStore keyStore=null;
        boolean ret=false;
        Log.d(TAG,"saveKeyPair");
        try{
            keyStore=KeyStore.getInstance("PKCS12","SC");
        } catch (NoSuchProviderException|KeyStoreException e) {
            keyStore=null;
            Log.d(TAG,e.getMessage());
        }
        if(keyStore!=null) {
            try {
                Certificate certificate=getCertificate(keypair);
                // Loading null creates an empty store; setKeyEntry cannot be called before the
                // store is loaded.
                keyStore.load(null);
                // A private-key entry needs a certificate chain, which is why getCertificate
                // builds a one-element chain from the pair itself.
                keyStore.setKeyEntry(KeyStoreAlias, keypair.getPrivate(),Password,new Certificate[]{certificate});
                try {
                    OutputStream outputStream = context.openFileOutput(keyFile, Context.MODE_PRIVATE);
                    keyStore.store(outputStream, Password);
                    outputStream.flush();
                    outputStream.close();
                    ret = true;
                } catch (IOException|NoSuchAlgorithmException |CertificateException|KeyStoreException e) {
                    Log.d(TAG,e.getMessage());
                }
            }catch (IOException|NoSuchAlgorithmException |CertificateException|KeyStoreException e) {
                Log.d(TAG,e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Builds a certificate signed with the pair's own private key, where issuer and subject are
     * the same O/CN name. It then checks that certificate and returns null if building, the date
     * check or the signature check fails.
     */
    private Certificate getCertificate(KeyPair keypair){
        Log.d(TAG,"getCertificate");
        X500NameBuilder x500NameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        x500NameBuilder.addRDN(BCStyle.O, RDN_O);
        x500NameBuilder.addRDN(BCStyle.CN, RDN_CN);
        X500Name issuer=x500NameBuilder.build();
        X500Name subject=x500NameBuilder.build();
        Calendar calendar=Calendar.getInstance();
        // Starting one day back keeps the certificate valid for the checkValidity call below.
        calendar.add(Calendar.DATE,-1);
        Date notBefore=calendar.getTime();
        // Added to the date that was already moved back, so the certificate expires 100 years
        // after yesterday.
        calendar.add(Calendar.YEAR,+100);
        Date notAfter=calendar.getTime();
        SecureRandom secureRandom=new SecureRandom();
        BigInteger serial=BigInteger.valueOf(secureRandom.nextLong());
        X509v3CertificateBuilder x509v3CertificateBuilder=new JcaX509v3CertificateBuilder(issuer,serial,notBefore,notAfter,subject,keypair.getPublic());
        X509Certificate x509Certificate=null;
        try {
            ContentSigner contentSigner=new JcaContentSignerBuilder(SignatureAlgorithm).setProvider("SC").build(keypair.getPrivate());
            x509Certificate=new JcaX509CertificateConverter().getCertificate(x509v3CertificateBuilder.build(contentSigner));
        } catch (OperatorCreationException|CertificateException e) {
            x509Certificate=null;
            Log.d(TAG,e.getMessage());
        }
        if(x509Certificate!=null){
            try {
                x509Certificate.checkValidity(new Date());
                // Verifies the certificate against its own public key, which confirms that the two
                // halves of the pair match.
                x509Certificate.verify(x509Certificate.getPublicKey());
            } catch (CertificateException|NoSuchAlgorithmException|NoSuchProviderException|InvalidKeyException|SignatureException e) {
                x509Certificate=null;
                Log.d(TAG,e.getMessage());
            }
        }
        return x509Certificate;
    }

    /**
     * Returns the DER-encoded ECDSA signature over SHA-256 of the source, or null when signing
     * throws.
     */
    private byte[] signature(byte[] source, PrivateKey privateKey){
        byte[] ret;
        try{
            Signature signature=Signature.getInstance(SignatureAlgorithm);
            signature.initSign(privateKey);
            signature.update(source);
            ret=signature.sign();
        }catch (NoSuchAlgorithmException|InvalidKeyException|SignatureException e) {
            ret=null;
            Log.d(TAG,e.getMessage());
        }
        return ret;
    }

    /**
     * Checks a signature made by signature() against a public key; any exception counts as false.
     * Not called in the code shown.
     */
    private boolean verify(byte[] data, byte[] signature, PublicKey publicKey){
        boolean ret;
        try{
            Signature verifier=Signature.getInstance(SignatureAlgorithm);
            verifier.initVerify(publicKey);
            verifier.update(data);
            ret=verifier.verify(signature);
        } catch (NoSuchAlgorithmException|InvalidKeyException|SignatureException e) {
            ret=false;
            Log.d(TAG,e.getMessage());
        }
        return ret;
    }
}
