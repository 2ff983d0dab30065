/*
 * Spring Data JPA repository giving inherited CRUD, paging and sorting for SpecificationVersion
 * entities keyed by Long.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.specifications.SpecificationVersion;

public interface SpecificationVersionRepository extends JpaRepository<SpecificationVersion, Long> {
}
