package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.LaunchProcessListener;
import com.pelnono.platform.program.MimeMapper;
import com.pelnono.platform.program.PackageInstance;
import com.pelnono.platform.program.PackageLocator;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

/**
 * Keeps a local file (an attachment shown on a pepper page) in the package that
 * handles its content type: that package creates a page for the file, and is
 * launched first when it is not running. The web context menu offers it for
 * file: links marked <code>menu="true"</code>.
 */
public class SaveAttachmentsAction extends ProgramAbstractAction {

    private static final String NAME_KEY = "Keep.attachment";

    private File file;
    private String destPackageId;
    private boolean showPackage;

    /**
     * @param program the program whose page shows the attachment
     * @param file the attachment file
     * @param destPackageId the package that keeps it (see {@link #getApplication(File)})
     * @param showPackage whether the destination package is shown when it is launched
     */
    public SaveAttachmentsAction(AbstractPepperProgram program, File file,
            String destPackageId, boolean showPackage) {
        super(program.getPackageId(), program.getMessageCatalog().getMessage(
                NAME_KEY, (Object) file.getName()));
        this.file = file;
        this.destPackageId = destPackageId;
        this.showPackage = showPackage;
    }

    /**
     * Find the package that handles the file's content type and extension.
     *
     * @param file the attachment file
     * @return the id of the first matching package, or null if none handles it
     */
    public static String getApplication(File file) {
        String contentType = MimeMapper.lookupContentType(file);
        String fileExt = FileUtils.getFileType(file).toLowerCase();
        // The list alternates package and quietMode entries; the first entry is a package.
        List packages = PackageLocator.findPackagesByContentType(contentType, fileExt);
        if (packages.size() == 0) {
            return null;
        }
        return (String) ((NameValue) packages.get(0)).getValue();
    }

    /**
     * Has the destination package create a page for the file.
     */
    public void actionPerformed(ActionEvent e) {
        log.info("keeping " + file + " in package " + destPackageId);
        LaunchProcessListener listener = new LaunchProcessListener(destPackageId);
        listener.setFile(file);
        PackageInstance pkg = PackageLocator.findRunningPackage(destPackageId);
        if (pkg == null) {
            PackageLocator.launchPackage(destPackageId, listener, null, showPackage);
        } else {
            listener.setCreator(pkg);
            listener.createPage();
        }
    }
}
