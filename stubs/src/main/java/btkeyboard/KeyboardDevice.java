// Stand-in for a Bluetooth keyboard in pairing mode, on the BlueCove emulator.
package btkeyboard;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connector;

/**
 * Stand-in for a Bluetooth keyboard in pairing mode, for machines without a radio: a device on
 * the BlueCove emulator (bluecove-emu), which this process hosts (its RMI registry on
 * localhost:8090). It is discoverable and offers the HID service (UUID 0x11, here in its 128-bit
 * form) on L2CAP, as a keyboard does, and runs until it is stopped. The pad's BluetoothManager finds it when the Keeper
 * runs with -Dbluecove.stack=emulator on the same machine. Prints "keyboard <address>" when ready.
 */
public class KeyboardDevice
{
    public static void main(String[] args) throws Exception
    {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        L2CAPConnectionNotifier hid = (L2CAPConnectionNotifier) Connector.open(
            "btl2cap://localhost:0000001100001000800000805F9B34FB;name=Keyboard");
        // its service record is published by acceptAndOpen, long before a scan ends
        System.out.println("keyboard " + device.getBluetoothAddress());
        while (true) {
            hid.acceptAndOpen().close();
        }
    }
}
