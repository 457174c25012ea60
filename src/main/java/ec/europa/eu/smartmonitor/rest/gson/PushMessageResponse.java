package ec.europa.eu.smartmonitor.rest.gson;

public class PushMessageResponse {
    public PushMessage[] messages;

    /** text is "title:body" or a body alone. */
    public static class PushMessage {
        public String text, hash;
    }
}
