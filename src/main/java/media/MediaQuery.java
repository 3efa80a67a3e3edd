/*
 * Turns the arguments gathered on a mutable Builder into the five immutable arguments of
 * ContentResolver.query. Callers set queryUri, the projection list and the sort order directly,
 * add conditions with addCondition, then call build, which refuses a missing Uri before the
 * constructor turns lists into arrays and joins the clauses.
 */
package media;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;

import util.FragmentTransactions;
import util.CollectionUtils;

/**
 * MediaQuery provides a convenient way of providing each argument for
 * method {@link android.content.ContentResolver#query(Uri, String[], String, String[], String)}
 */
public final class MediaQuery {
    public final Uri uri;
    public final String[] projection;
    public final String selection;
    public final String[] selectionArgs;
    public final String sortOrder;

    public MediaQuery(@NonNull Builder builder) {
        this.uri = builder.queryUri;
        // An empty projection list becomes null, which ContentResolver.query takes as every
        // column; selectionArgs below is handled the same way.
        this.projection = CollectionUtils.isEmpty(builder.projectionList) ? null :
                builder.projectionList.toArray(new String[builder.projectionList.size()]);
        String selection = null;
        // The clause list must be non-empty here because the loop below calls next before hasNext.
        if (TextUtils.isEmpty(selection)
                && !CollectionUtils.isEmpty(builder.selectionClauses)) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> iterator = builder.selectionClauses.iterator();
            // Joins clauses with " AND " and no trailing separator, so ["a=?", "b=?"] gives "a=?
            // AND b=?".
            for (; ; ) {
                sb.append(iterator.next());
                if (iterator.hasNext()) {
                    sb.append(" AND ");
                } else {
                    break;
                }
            }

            selection = sb.toString();
        }
        this.selection = selection;
        this.selectionArgs = (CollectionUtils.isEmpty(builder.selectionValues) ? null :
                builder.selectionValues.toArray(new String[builder.selectionValues.size()]));
        this.sortOrder = builder.querySortOrder;
    }

    public static final class Builder {
        public Uri queryUri;
        public final ArrayList<String> selectionClauses;
        public final ArrayList<String> selectionValues;
        public String querySortOrder;
        public ArrayList<String> projectionList;

        public Builder() {
            this.projectionList = new ArrayList<>();
            this.selectionClauses = new ArrayList<>();
            this.selectionValues = new ArrayList<>();
            this.queryUri = null;
            this.querySortOrder = null;
        }

        public void addCondition(@NonNull String key,
                                 int operator,
                                 Object value) {
            // Clause and value are appended together, keeping both lists the same length and order
            // so the nth value pairs with the nth clause.
            this.selectionClauses.add(String.format("%s%s", key, FragmentTransactions.equalityClause(operator)));
            this.selectionValues.add(value.toString());
        }

        @NonNull
        public MediaQuery build() {
            // The constructor does not check the Uri, so build is where a missing one is refused.
            if (this.queryUri == null) {
                throw new IllegalArgumentException();
            }
            return new MediaQuery(this);
        }
    }
}
