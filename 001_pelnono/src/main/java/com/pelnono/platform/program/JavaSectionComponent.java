/*
 * Contract for components set up with their owning program and properties; setup may throw.
 */
package com.pelnono.platform.program;

import java.util.Properties;

public interface JavaSectionComponent {
    
    public void initComponent(AbstractPepperProgram program, Properties props)
            throws Exception;
}
