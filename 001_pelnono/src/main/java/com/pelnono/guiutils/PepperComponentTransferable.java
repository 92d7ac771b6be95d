package com.pelnono.guiutils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Transfers clones of PepperComponents. The list flavor is always offered; a single component also
 * offers its own flavors.
 */
public class PepperComponentTransferable implements Transferable {
	private List list;
	private DataFlavor componentFlavor;
	private DataFlavor[] dataFlavors;
	private HashMap map = new HashMap();
	public static final String PEPPER_COMPONENT = "List of Pepper Components";
	
	
	
	public PepperComponentTransferable(List list) {
		
		this.list = list;
		if(this.list == null){
			this.list = new ArrayList();
		}
		// A JVM-local flavor, so the list is handed over only within the same JVM.
		componentFlavor = new DataFlavor(
                DataFlavor.javaJVMLocalObjectMimeType+";class="+List.class.getName(),
                PEPPER_COMPONENT);
		init();
	}

	public DataFlavor[] getTransferDataFlavors() {
		return dataFlavors;
	}
	
	/**
	 * Clones the components. For single selections the data flavors of the
	 * pepper component are offered as well.
	 *
	 */
	private void init(){
		List cloneList = new ArrayList();
		// The list flavor comes first, ahead of the component's own flavors. An empty list takes
		// the else branch and offers only the list flavor.
		if(list.size() == 1){
			PepperComponent pc = (PepperComponent)list.get(0);
			cloneList.add(pc.clone());
			DataFlavor [] flavors = pc.getDataFlavors();
			if(flavors == null){
				dataFlavors = new DataFlavor[]{componentFlavor};
			}else{
				dataFlavors = new DataFlavor[flavors.length+1];
				dataFlavors[0] = componentFlavor;
				for(int i=0;i<flavors.length;i++){
					dataFlavors[i+1] = flavors[i];
				}
			}
		}else{
			for(int i=0;i<list.size();i++){
				PepperComponent pc = (PepperComponent)list.get(i);
				cloneList.add(pc.clone());
			}
			dataFlavors = new DataFlavor[]{componentFlavor};
		}
		// The clones replace the originals, so later edits to the originals do not change the
		// transferred data.
		list = cloneList;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		boolean retVal = false;
		if(flavor == null){
			 return retVal;
		}
		for(int i=0;i<dataFlavors.length;i++){
			if(dataFlavors[i].equals(flavor)){
				retVal= true;
				break;
			}
		}
		return retVal;
	}

	/*
	 * If we only have one PepperComponent in our list, then try to 
	 * return it's data flavor as the flavor that was requested.
	 * If we are returning our main flavor then just return the list.
	 * 
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if(flavor.equals(componentFlavor)){
			return list;
		}else{
			// Multi-component transfers support only the list flavor.
			if(list.size() != 1){
				throw new UnsupportedFlavorException(flavor);
			}else{
				PepperComponent pc = (PepperComponent)list.get(0);
				// Results are cached per clone and flavor; a null result is not cached, so the
				// component is asked again on each request.
				HashMap dfMap = (HashMap)map.get(pc);
				if(dfMap == null){
					dfMap = new HashMap();
					map.put(pc,dfMap);
				}
				
				if(dfMap.get(flavor) == null){
					pc.getTransferData(flavor);
					dfMap.put(flavor,pc.getTransferData(flavor));
				}
				return dfMap.get(flavor);
			}
		}
	}

}
