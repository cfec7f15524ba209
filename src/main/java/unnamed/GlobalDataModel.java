/*
 * Immutable value object holding one easyMode flag. Equality, hash code and text form all depend
 * only on that flag, so two instances with the same flag are interchangeable. Changes are made by
 * copying into a new instance, never by mutation.
 */
package unnamed;

public final class GlobalDataModel {

    public final boolean easyMode;

    public GlobalDataModel(boolean easyMode) {
        this.easyMode = easyMode;
    }

    // Copies the model; bit 0 of the mask keeps the current easyMode instead of the given one.
    public static GlobalDataModel copy$default(GlobalDataModel model, boolean easyMode, int mask, Object unused) {
        // With the mask set to 1, a true model copied with false stays true. With mask 0 it
        // becomes false. The last argument is never read.
        return model.copy((mask & 1) != 0 ? model.easyMode : easyMode);
    }

    public final boolean isEasyMode() {
        return this.easyMode;
    }

    /**
     * Returns the same value as isEasyMode.
     */
    public final boolean component1() {
        return this.easyMode;
    }

    public final GlobalDataModel copy(boolean easyMode) {
        return new GlobalDataModel(easyMode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        else return (o instanceof GlobalDataModel) && (this.easyMode == ((GlobalDataModel) o).easyMode);
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.easyMode);
    }

    @Override
    public String toString() {
        return "GlobalDataModel(easyMode=" + this.easyMode + ")";
    }

}
