/*
 * Empty Serializable request type, with no fields of its own.
 */
package ec.europa.eu.smartmonitor.rest.gson;

import java.io.Serializable;

public class MessageRequest implements Serializable {
}
