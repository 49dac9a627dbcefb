/*
 * Holds one public url string and defines no methods or logic.
 */
package com.renraria.android3.service.objects.downstream.response;

public class FileUploadResponse {
    public String url;
}
