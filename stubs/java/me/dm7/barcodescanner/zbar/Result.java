// Stands in for barcodescanner-zbar's me.dm7.barcodescanner.zbar.Result: a scanned code.
package me.dm7.barcodescanner.zbar;

public class Result {
    private String contents;

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
