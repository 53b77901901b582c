package app.model2;

/**
 * Posted to make the school info reload. Carries no data.
 */
public class ModelR {
}
