/*
 * Defines a hook through which a third-party integration can take over a servlet request; if it is
 * not overridden, it does nothing.
 */
package kd.bos.svc.attachment.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 该接口主要场景是用于第三方接入方提供服务回调
 * 例如接入wps在线预览和编辑时，提供自定义回调服务，即所有的处理逻辑由接入方自定义处理
 * 那么这个时候就可以开发这个接口，由自己实现方法来处理所有接口和逻辑。
 * 注意：承载该接口的顶层抽象实例封装的输入输出主要参照servlet层request和response
 */
public interface ThirdPreviewAndEditService {

    default void execute(HttpServletRequest request, HttpServletResponse response){

    }

}
