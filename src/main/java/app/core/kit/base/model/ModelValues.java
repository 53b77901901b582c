package app.core.kit.base.model;

/**
 * Posted when smart recognition is switched off in the identify settings. Carries no data.
 */
public class ModelValues {
}
