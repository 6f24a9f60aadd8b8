/*
 * Unchecked wrapper carrying the original throwable of a failed attachment operation.
 */
package kd.bos.service.attachment;

public class AttachFileException extends RuntimeException{
	
	private Throwable target;

	public AttachFileException( Throwable target) {
		this.target = target;
	}

	public Throwable getTarget() {
		return target;
	}

}
