package app.ui.res.dialog;

import com.google.gson.reflect.TypeToken;
import com.soldelix.bizgroup.model.ChoosePathItem;

import java.util.List;

/**
 * Gson list token.
 */
final class ChoosePathListToken extends TypeToken<List<? extends ChoosePathItem>> {
}
