// Stand-in for the dm7 ZBar scanner's BarcodeFormat (me.dm7.barcodescanner.zbar), which this build
// does not ship: the kind of code scanned.
package me.dm7.barcodescanner.zbar;

public final class BarcodeFormat {

    public static final BarcodeFormat QRCODE = new BarcodeFormat("QRCODE");

    private final String name;

    private BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
