package kd.bos.attachment.manage;

/**
 * The attachment centre's register of images; an image's id is its number with the file's extension.
 */
public class ImageManageService extends AttachManageService {

	public ImageManageService() {
		super("image");
	}

	@Override
	protected String toNumber(String pathOrNo) {
		int dot = pathOrNo.lastIndexOf('.');
		return dot > 0 && pathOrNo.indexOf('/') < 0 ? pathOrNo.substring(0, dot) : pathOrNo;
	}
}
