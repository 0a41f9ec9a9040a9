package net.valdemex.s.data;

/**
 * The answer of ServiceAPI.getNewPush. No caller reads it, so it maps no field.
 */
public class ReceiveNewDataMessage {
}
