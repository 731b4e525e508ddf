package mobile.techglobal.trackpro.models;

public class JimiCommandResponse {
    /**
     * Integer, not int, so an absent code stays null; check before unboxing.
     */
    public Integer Code; // 0: Success, 10: user not allow retrieve data, Invalid data, 9,
    public String Data; // success: command content, fail: message (code 10)
}
