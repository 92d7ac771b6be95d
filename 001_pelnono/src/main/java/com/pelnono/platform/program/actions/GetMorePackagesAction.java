/*
 * Store action fixed to the packages section, passing that section code to PepperStoreAction.
 */
package com.pelnono.platform.program.actions;

public class GetMorePackagesAction extends PepperStoreAction
{
    public static final String PACKAGES_SECTION_CODE = "applications";

    public GetMorePackagesAction()
    {
        super(PACKAGES_SECTION_CODE);
    }
}
