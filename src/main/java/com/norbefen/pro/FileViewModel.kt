/*
 * Runs uploads in viewModelScope, so clearing the ViewModel cancels them; the upload's Boolean
 * result is ignored.
 */
package com.norbefen.pro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch

class FileViewModel(
    private val repository: FileRepository = FileRepository()
) : ViewModel() {
    fun uploadFile(file: File) {
        viewModelScope.launch {
            repository.uploadFile(file)
        }
    }
}
