// Stand-in for the platform's file service factory: the attachment and the image file services, each a folder under
// filestore.dir. With the attachment centre on (AttachFileService.enableAttachmentCenter()), attachments and images go
// through the centre's decorator, which records each upload.
package kd.bos.fileservice;

import kd.bos.attachment.manage.AttachManageService;
import kd.bos.attachment.manage.ImageManageService;
import kd.bos.fileservice.local.LocalFileService;
import kd.bos.service.attachment.AttachFileService;

public final class FileServiceFactory {

    private static final FileService ATTACHMENTS = new LocalFileService("attachment");
    private static final FileService IMAGES = new LocalFileService("image");

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        if (AttachFileService.enableAttachmentCenter()) {
            return new AttachFileService(ATTACHMENTS, new AttachManageService());
        }
        return ATTACHMENTS;
    }

    public static FileService getImageFileService() {
        if (AttachFileService.enableAttachmentCenter()) {
            return new AttachFileService(IMAGES, new ImageManageService());
        }
        return IMAGES;
    }
}
