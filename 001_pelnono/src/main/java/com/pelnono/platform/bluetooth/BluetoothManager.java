package com.pelnono.platform.bluetooth;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class that manages the discovery of devices that offer HID
 * service via the identification of the UUID of that service.
 */
public class BluetoothManager implements DiscoveryListener
{

   /**
    * Discovery Agent used to find devices
    */
   DiscoveryAgent da = null;
   
   /**
    * Our 'self' device
    */
   LocalDevice ld = null;
   
   /**
    * Flag indicating if we've done all the initialization we can
    * and be ready to get down to business.
    */
   private boolean initialized = false;
   
   /**
    * Service class ID of the HID service.
    */
   private static final long HID_UUID = 0x0011;
   
   /**
    * Logger
    */
	static Log log = LogFactory.getLog("com.pelnono.platform.bluetooth");

   /**
    * Number of service search requests that can be outstanding
    * at a time.
    */
   private int maxServiceSearches = 0;

   /**
    * Number of outstanding service search requests we're
    * currently waiting for results on.
    */
   private int serviceSearchCount;

   /**
    * Set once the current device inquiry has completed.
    */
   private volatile boolean inquiryDone = false;

   /**
    * Service record
    */
   private ServiceRecord record = null;
   
   /**
    * List of devices discovered
    */
   private Vector deviceList = new Vector();

   /**
    * We use a singleton
    */
   private static BluetoothManager btManager = null;

   /**
    * Return the singleton Bluetooth manager
    */
	public static BluetoothManager getBTManager()
	{
		// The first call creates the instance and runs initStack(). Later calls return that
		// instance even if initialization failed.
		if (btManager == null)
		{
			btManager = new BluetoothManager();
		}
		return btManager;
	}

   /**
    * Initializes system to the point where we can start looking
    * for bluetooth services; for now we look at each device and see if
    * it matches our need.
    */
   public void initStack()
   {
      // Make sure we're only initialized ONCE, otherwise
      // bad things could happen.
      if (!initialized)
      {
         try
         {
            // First we're going to init the local device (our server app).
            ld = LocalDevice.getLocalDevice();
            da = ld.getDiscoveryAgent();
            
            // Number of outstanding requests is available in this prop.
            // (dependent on BT stack).
            maxServiceSearches =
               Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));
         }
         catch (Exception e)
         {
            log.error("Failed to init Bluetooth Manager");
            return;
         }
      }
      // Reached only when this call's initialization succeeded or an earlier call already
      // completed it.
      initialized = true;
   }
   
   /**
    * Constructor
    * Initialize the bluetooth stack.
    * @see initStack()
    */
   private BluetoothManager()
   {
      initStack();
   }
   
   /**
    * Start the inquiry mechanism (looking for devices).
    */
   public void start()
   {
      // If initialization failed, da is null; the resulting exception is only logged.
      try
      {
         // Note that we use this#instance as caller's singleton
         da.startInquiry(DiscoveryAgent.GIAC, this);
      }
      catch(Exception e)
      {  
         log.error("Couldn't start inquiry", e);
      }
   }
   
   /**
    * Main flow of events.
    */
   public static void main(String[] args)
   {
      // main builds its own instance and does not use the singleton.
      BluetoothManager t = new BluetoothManager();
      
      t.findKeyboard();
   }
   
   /**
    * Interface method implemented to add all devices to a list
    * that we will test for our service via UUID.
    */
   public void deviceDiscovered(RemoteDevice rd, DeviceClass dc)
   {
      // Add the device to the list of RemoteDevice candidates.
      deviceList.addElement(rd);
   }

   /**
    * Interface method implemented to deal with inquiry completion
    */
   public void inquiryCompleted(int discType)
   {
      // Wakes the thread blocked in findKeyboard() once device discovery ends.
      synchronized(this)
      {
         inquiryDone = true;
         try
         {
            // Notify thread that inquiry is completed.
            // The waiting thread will then go on and search
            // remote devices for services.
            notifyAll();
         }
         catch(Exception e){}
      }
   }
   
   /**
    * Allows us to get the record once a search has finished
    */
   public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
   {
      // We need to keep track of the record, in order to get the service
      // see searchServices()
      if (record == null)
      {
         // Only the first record of the first response is kept. Later responses are ignored until
         // findKeyboard() clears record.
         record = servRecord[0];
      }
   }

   /**
    * Interface method need to monitor service searches in order to
    * be able to decide when we're finished looking for the HID service.
    */
   public void serviceSearchCompleted(int transID, int respCode)
   {
      // Each service search completion will end up here; we have
      // to keep a count of how many are currently running in order
      // to manage our maximum that can be outstanding at a time.
      // Wakes searchServices() whether it is blocked at the search limit or waiting for the count
      // to reach zero.
      synchronized(this)
      {
         serviceSearchCount--;
         // We can restart any other threads which may be
         // waiting on the current service record being submitted.
         notifyAll();
      }
   }

   /**
    * This method is used to locate a particular service id on a remote
    * device; we are specifically looking for the HID service (0x11).
    */
   private boolean searchServices(RemoteDevice[] devList, long uuid)
   {
      // Set of attribute id's, including the Service Name attribute (256).
      int attrids[] =
         new int [] { 0, 1, 2, 3, 4, 256 };

      // Set of UUIDs of the service we are searching. (common for each device)
      UUID[] searchList = new UUID[] {new UUID("11", true)};

      // Devices are searched in discovery order; the loop ends early once a record exists.
      int i = 0;
           
      // For each device in our list...
      while (i < devList.length)
      {
         // We have to stop looking for a record once we have it; if
         // we just keep going, we end up throwing out the one we found.
         if (record != null)
         {
            return true;
         }

         try
         {
            // Here is where we submit a request to the BT Stack for this device.
            // Note that the submit will not block;  we just send a request
            // to search for the given services.
            da.searchServices(null, searchList, devList[i], this);
         }
         catch(BluetoothStateException e)
         {
            log.error("Unable to search services", e);
            i++;
            continue;
         }
         synchronized(this)
         {
            // Keep track of how many outstanding requests we've submitted to monitor.
            serviceSearchCount++;

            // If number of searches waiting is equal to the maximum outstanding
            // the bluetooth stack can handle...
            if (serviceSearchCount == maxServiceSearches)
            {
               try
               {
                  // Thread will be restarted by interface
                  // method when a search completes.
                  wait();
               }
               catch(Exception e){}
            }
            i++;
         }
      }

      // While waiting for all the services to be discovered,
      // we should wait until we are no longer running any
      // searches on BT stack.
      synchronized(this)
      {
         while(serviceSearchCount > 0)
         {
            try
            {
               wait();
            }
            catch(Exception e){}
         }
      }
      
      // Successful only if a record was found.
      if (record != null)
      {
         return true;
      }
      return false;   
   }

   /**
    * Call this method to get the first device that offers
    * HID service (i.e. can speak with us).
    * @return RemoteDevice with HID service, or null if none found
    */
   public RemoteDevice findKeyboard()
   {
      RemoteDevice kb = null;
      // Cleared per scan so results from an earlier scan cannot be returned.
      record = null;
      deviceList = new Vector();
      
      if (!initialized)
      {
         initStack();
         if (!initialized)
         {
            log.error("can't scan, initialization failed");
            return null;
         }
      }
         
      try
      {
         // First we have to get the lay of the lands
         // by scanning around for any devices
         inquiryDone = false;
         da.startInquiry(DiscoveryAgent.GIAC, this);
         
         synchronized(this)
         {
            try
            {
               // Wait for a devices to be found or an error to occur
               while (!inquiryDone)
               {
                  wait();
               }
            }
            catch(Exception e)
            {
               // An interrupted wait cancels the inquiry, then proceeds with whatever devices were
               // already found.
               da.cancelInquiry(this);
               log.debug("Scan request cancelled");
            }
         }
      }
      catch(BluetoothStateException e)
      {
         log.error("Unable to find devices to search");
      }

      if (deviceList.size() > 0)
      {
         // Just say we want to talk to these guys
         RemoteDevice[] devList = new RemoteDevice[deviceList.size()];
         deviceList.copyInto(devList);
         if (searchServices(devList, HID_UUID))
         {
            // If we found a keyboard, return it
            if (record != null)
            {
               // The device returned is the host of the first HID record found.
               kb = record.getHostDevice();
               return kb;
            }   
         }
      }
      return null;
   }
}
