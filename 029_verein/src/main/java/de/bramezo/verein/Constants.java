package de.bramezo.verein;

import de.bramezo.authentication.PermissionType;

public interface Constants
{
    /**
     * Needed to store members, devices and duties.
     */
    public static final PermissionType WRITE_MITGLIED_PERMISSION = new PermissionType("de.bramezo.verein.writeMitglied");
}
