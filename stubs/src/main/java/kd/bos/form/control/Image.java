// Stand-in for the platform: the picture control.
package kd.bos.form.control;

import kd.bos.mservice.svc.picture.IImage;

public class Image extends UploadControl implements IImage {
}
