package de.melnoto.pcon.features.partners.rao2.model;

import org.jspecify.annotations.Nullable;

/**
 * Search filter parameters for GetArticles operations including optional pagination parameters.
 *
 * This class is used as request parameter object in the REST API.
 *
 * @param articleType the type to filter by
 * @param articleValidity the article validity to filter by
 * @param skip number of records to skip
 * @param limit number of records to send
 */
public record Rao2ArticleFilterPdm(
        @Nullable String articleType,
        @Nullable String articleValidity,
        @Nullable Integer skip,
        @Nullable Integer limit) { }
