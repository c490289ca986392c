// Stand-in for the shared sourcing module's handler result: a code, a message and data.
package kd.scm.pds.common.entity;

public class Result<T> {

    private final String code;

    private final String message;

    private final T data;

    public Result(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
