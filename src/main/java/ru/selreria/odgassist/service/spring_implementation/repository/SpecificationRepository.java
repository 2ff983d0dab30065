/*
 * Spring Data JPA repository with inherited CRUD, paging and sorting for Specification entities
 * keyed by Long.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.specifications.Specification;

public interface SpecificationRepository extends JpaRepository<Specification, Long> {
}
