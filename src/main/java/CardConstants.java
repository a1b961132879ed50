/**
 * Holds shared card byte constants; QUEEN_OF_SPADES and SPECIAL_CARD both have value 11.
 */
public interface CardConstants {
	byte QUEEN_OF_SPADES = 11;
	byte SPECIAL_CARD = 11;
}
