package com.pelnono.platform.program;

import com.pelnono.script.Bridge;

/**
 * The other computer of KeeperUserSharingIT: a Keeper (KeeperRun) in a JVM of its own, on its own
 * home (it.home). It finishes the setup, sets its sync password (the argument) on its Sync
 * Password page, says "ready", then answers Yes to each question it is asked, as a user accepting
 * a share does.
 */
class SharingPeer
{
    public static void main(String[] args) throws Exception
    {
        AbstractPepperProgram binder = KeeperRun.binderAfterSetup();
        Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
            + binder.getPackageId() + "/data/Settings/Sync?sectionId=data/Settings&isPage=true");
        KeeperRun.waitForText(binder, "Current password");
        KeeperRun.type(binder, "newPassword", args[0]);
        KeeperRun.type(binder, "confirm", args[0]);
        KeeperRun.clickText(binder, "Change password");
        System.out.println(KeeperRun.answer("OK"));
        System.out.println("ready");
        while (true) {
            try {
                System.out.println(KeeperRun.answer("Yes"));
            } catch (Throwable nothingAsked) {
                // no question within the wait
            }
        }
    }
}
